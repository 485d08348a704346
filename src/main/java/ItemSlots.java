import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ItemSlots
{
  Item[] items = new Item[0];
  short[] counts = new short[0];
  int itemCount;
  int capacity;
  byte columns;
  int rows;
  byte lastRowColumns;
  int scrollRow;
  short maxScroll;
  int originX;
  int originY;
  byte[][] links = new byte[4][2];
  Item container;

  public void setLink(int[] target, int dir) {}
  public void setPosition(int x, int y) {}
  public void drawSlots(Graphics g, GameImage frame, GameImage[] digits) {}
  public void readSlots(DataInputStream in) throws IOException {}
  public void writeSlots(DataOutputStream out) throws IOException {}
  public void putItem(Item item) {}
  public void removeAt(int slot, int count) {}
  public int repairCost(int slot) { return 0; }
  public void useItem(int slot) {}
}
