/**
 * The world's rules for one tick: the hero's animation and the ends of its one-shot states,
 * walking into walls, the hits both ways, the monsters' AI, the town NPCs, the map's triggers and
 * the loot lying about.
 */
public final class Physics
{
  /**
   * Steps the hero's animation. Walking, standing and the air states loop; every other state
   * plays once and then ends: the jump wind-up launches, the rest fall or stand.
   */
  public static void applyMotion(Monster a)
  {
    a.stateTimer++;
    if (a.invincibleTime > 0)
      a.invincibleTime--;
    // a skill that hangs in the air holds the hero up while pauseTimer runs
    if (a.pauseTimer > 0)
      a.pauseTimer--;
    // These states loop and never end by themselves.
    switch (a.state)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 14:
    case 15:
    case 16:
    case 17:
      a.nextFrame();
      return;
    }
    // advance is true only once a one-shot state has played out.
    if (!a.advance())
      return;
    // 22 is the jump wind-up; the others end falling (3) or standing (1).
    if (a.state == 22)
      a.startJump();
    else
      a.setState((byte)(a.inAir ? 3 : 1));
  }

  /**
   * Moves the actor px pixels the way it faces, stopped by walls; the hero's move is also the
   * speed the camera follows, negative to the left.
   */
  public static void moveX(int px, Monster a)
  {
    int dx = Game.toFixed(a.direction == 2 ? -px : px);
    // A blocked move is dropped whole, which also stops the camera.
    if (!a.tryMove(dx))
      dx = 0;
    a.posX += dx;
    if (a == Game.player)
      Game.moveSpeed = dx;
  }

  /**
   * The hero's attack box against the active monsters, and the monsters' attacks against the
   * hero. Each attack hits a monster once: it can be hit again after a frame without an attack
   * box.
   */
  public static void checkAttacks(Monster hero)
  {
    // The hero's box is taken once and tried against every monster.
    int[] box = attackBox(hero);
    if (box != null)
    {
      Game.attackBoxX = box[0];
      Game.attackBoxY = box[1];
      Game.attackBoxW = box[2];
      Game.attackBoxH = box[3];
    }
    for (int i = 0; i < Game.monsterSlots.length; i++)
    {
      Monster m = Game.monsterSlots[i] == -1 ? null : Game.monsters[Game.monsterSlots[i]];
      if (m == null || m.state < 0)
        continue;
      if (m.hurtTimer > 0)
        m.hurtTimer--;
      // isHit clears only on a frame without a box, so one swing hits each monster once.
      if (box == null)
        m.isHit = false;
      else if (!m.isHit && SpritePlayer.intersects(box, m.getPartRect(0, true, false)))
      {
        m.isHit = true;
        strike(hero, m);
        // A monster just killed does not strike back.
        if (m.state < 0)
          continue;
      }
      // a flyer hurts by touch, the others with their attack box
      int[] own = m.aiType == 2 ? m.getPartRect(0, true, false) : attackBox(m);
      // hurtHero sets 15 ticks of invincibility, so the hero is hurt at most once per 15 ticks.
      if (own != null && hero.invincibleTime == 0 && SpritePlayer.intersects(own, hero.getPartRect(0, true, false)))
        hurtHero(m);
    }
  }

  /**
   * Rectangle 1 of the actor's frame is its attack box; frames without one do not hit.
   */
  private static int[] attackBox(Monster a)
  {
    if (a.sprite.frames[a.getFrame()][1] < 2)
      return null;
    return a.getPartRect(1, true, false);
  }

  private static void strike(Monster hero, Monster m)
  {
    // E.g. attack 50 against defense 20: 30 plus 0 to 10, 60 to 80 on a crit; never under 1.
    int damage = hero.attack - m.defense + Game.random(0, hero.attack / 5);
    boolean crit = Game.random(0, 99) < hero.critRate;
    if (crit)
      damage *= 2;
    if (damage < 1)
      damage = 1;
    m.hp -= damage;
    m.hurtEffect = true;
    m.hitEffectTimer = 10;
    m.hurtTimer = 3;
    m.aiDelay = 6;
    Game.addParticle((byte)(crit ? 1 : 0), m.posX >> 7, (m.posY >> 7) - m.halfHeight, damage, null);
    Game.combo++;
    Game.comboTimer = 0;
    Game.hitChain++;
    Game.hitChainTimer = 0;
    Game.shakeTimer = 8;
    Game.shaking = true;
    Item weapon = Game.items.getEquipped(0);
    // Every landed hit wears the weapon by 1, down to 0.
    if (weapon != null && weapon.stats.durability > 0)
      weapon.stats.durability--;
    if (m.hp <= 0)
    {
      m.hp = 0;
      // setState(-1) starts the death animation and its effect, then chains on; the kill flow
      // waits in -1 until the animation is over
      m.setState((byte)-1);
      m.state = -1;
      Game.hitPause = true;
      // beating the arena's boss ends the first maps
      if (m.type == 98 && Game.mapId == 57)
      {
        Game.dialogName = "104";
        Game.dialogPending = true;
      }
    }
  }

  private static void hurtHero(Monster m)
  {
    Monster hero = Game.player;
    // Invincibility is set before the dodge roll, so a dodged hit grants it too.
    hero.invincibleTime = 15;
    if (Game.random(0, 99) < hero.dodge)
      return;
    int damage = m.attackPower - hero.defense;
    if (damage < 1)
      damage = 1;
    hero.hp -= damage;
    hero.hurtEffect = true;
    hero.hitEffectTimer = 10;
    hero.setState((byte)(hero.inAir ? 35 : 36));
    // Taking a hit breaks the combo.
    Game.combo = 0;
    Game.addParticle((byte)0, hero.posX >> 7, (hero.posY >> 7) - hero.halfHeight, damage, null);
  }

  /**
   * Below the map's floor the hero has fallen out.
   */
  public static void checkTerrain(Monster a)
  {
    if ((a.posY >> 7) - a.halfHeight > Game.mapMaxY)
      a.hp = 0;
  }

  /**
   * The clones trail the hero, each a step further behind, doing what it does.
   */
  public static void updateClones(int mode, SpritePlayer[] clones, Monster player)
  {
    for (int k = 0; k < clones.length; k++)
    {
      // E.g. facing right in mode 0 the clones stand 14, 28, 42 pixels behind; mode 1 doubles the
      // spacing.
      clones[k].posX = player.posX + Game.toFixed((player.direction == 2 ? 14 : -14) * (k + 1) * (mode + 1));
      clones[k].posY = player.posY;
      clones[k].actionIndex = player.actionIndex;
      clones[k].frameIndex = player.frameIndex;
      clones[k].transforms[player.actionIndex] = player.direction;
    }
  }

  /**
   * Patrols the ground, turning at ledges and walls, and attacks a hero in reach.
   */
  public static void updateWalker(Monster m)
  {
    taunt(m);
    if (m.state == 1)
    {
      if (inReach(m))
        attack(m);
      else
        walk(m, m.speed);
    }
    animate(m);
  }

  /**
   * Like the walker, but turns to the hero it sees and runs at it.
   */
  public static void updateChaser(Monster m)
  {
    taunt(m);
    if (m.state == 1)
    {
      int dx = (Game.player.posX - m.posX) >> 7;
      // The hero is seen within sightRange horizontally and 60 pixels vertically.
      boolean sees = Game.abs(dx) < m.sightRange && Game.abs((Game.player.posY - m.posY) >> 7) < 60;
      if (sees)
        face(m);
      if (inReach(m))
        attack(m);
      else
        walk(m, sees ? m.chaseSpeed : m.speed);
    }
    animate(m);
  }

  /**
   * Hovers, free of gravity, toward a point above the hero it sees, and hurts by touch.
   */
  public static void updateFlyer(Monster m)
  {
    if (m.state != 4)
    {
      // Entering hover drops any fall in progress.
      m.inAir = false;
      m.velocityY = 0;
      m.setState((byte)4);
    }
    int dx = (Game.player.posX - m.posX) >> 7;
    if (Game.abs(dx) < m.sightRange)
    {
      face(m);
      int step = m.direction == 2 ? -m.speed : m.speed;
      // Within 4 pixels of the hero it stops instead of passing back and forth.
      if (Game.abs(dx) > 4 && m.tryMove(step))
        m.posX += step;
      // It aims 10 pixels above the hero and climbs or sinks 1 pixel a tick.
      m.targetY = Game.player.posY - Game.toFixed(10);
      m.posY += m.targetY > m.posY ? Game.toFixed(1) : -Game.toFixed(1);
      int top = Game.toFixed(24 + m.halfHeight);
      if (m.posY < top)
        m.posY = top;
    }
    animate(m);
  }

  /**
   * The boss walks at the hero and swings at it; tired out by its attacks, it hops away until
   * rested.
   */
  public static void updateBoss(Monster m)
  {
    if (m.state == 0 || m.state == 1)
    {
      if (m.isExhausted())
      {
        m.retreat();
        // Each retreating tick takes 3 fatigue off, against 15 added per attack.
        m.fatigue -= 3;
      }
      else if (inReach(m))
      {
        attack(m);
        // The swing then shows as one of two attack states, picked at random.
        m.setState((byte)(Game.random(0, 1) == 0 ? 9 : 11));
        m.fatigue += 15;
      }
      else
      {
        face(m);
        if (m.state != 0)
          m.setState((byte)0);
        walk(m, m.chaseSpeed);
      }
    }
    animate(m);
  }

  private static boolean inReach(Monster m)
  {
    int dx = (Game.player.posX - m.posX) >> 7;
    // Reach also needs the 40-tick cooldown over and the hero within 30 pixels vertically.
    return m.attackCooldown == 0 && Game.abs(dx) < m.attackRange && Game.abs((Game.player.posY - m.posY) >> 7) < 30;
  }

  private static void face(Monster m)
  {
    // Direction 2 is left and 0 right.
    m.direction = (byte)(Game.player.posX < m.posX ? 2 : 0);
    m.setTransform(m.direction);
  }

  private static void attack(Monster m)
  {
    face(m);
    m.attackCooldown = 40;
    m.setState((byte)5);
  }

  /**
   * One step at the given speed; a ledge or a wall turns the monster round.
   */
  private static void walk(Monster m, int speed)
  {
    if (!m.hasGround())
    {
      m.turnAround();
      return;
    }
    // moveHorizontally moves at m.speed, so the speed is swapped in for this step and restored.
    int walkSpeed = m.speed;
    int x = m.posX;
    m.speed = speed;
    m.moveHorizontally();
    m.speed = walkSpeed;
    // No progress while on the ground means a wall.
    if (m.posX == x && !m.inAir)
      m.turnAround();
  }

  /**
   * Standing, walking, hovering and the air states loop; an attack plays once and ends in idle.
   */
  private static void animate(Monster m)
  {
    if (m.state <= 4)
      m.nextFrame();
    else if (m.advance())
      m.setState((byte)1);
  }

  /**
   * A monster jumped over by the hero taunts it until the hero lands.
   */
  private static void taunt(Monster m)
  {
    // The hero counts as jumping over when in the air and higher than the monster by twice its
    // halfHeight.
    if (Game.player.inAir && Game.player.posY < m.posY - Game.toFixed(m.halfHeight * 2))
    {
      m.tauntFlags[0] = true;
      m.tauntTimer++;
    }
    else if (m.tauntFlags[0])
      m.clearTauntFlag();
  }

  /**
   * A town NPC walks to and fro; the hero beside it stops it and may talk to it.
   */
  public static void moveNpc(GameData npc)
  {
    Monster hero = Game.player;
    // Beside means within 30 pixels horizontally and 40 vertically.
    if (Game.abs(hero.posX - npc.posX) < Game.toFixed(30) && Game.abs(hero.posY - npc.posY) < Game.toFixed(40))
    {
      // the shop holds the wares of the NPC last met
      if (Game.nearNpc != npc && npc.wares != null)
      {
        ItemGrid shop = Game.items.shopGrid;
        // createPage sizes the shop to one slot per ware and reset then empties it, so each ware
        // fills one slot with a full stack.
        shop.createPage(npc.wares.length, 0);
        shop.reset();
        for (int i = 0; i < npc.wares.length; i++)
        {
          Item item = new Item(npc.wares[i]);
          shop.addItems(item, item.maxStack);
        }
      }
      Game.npcInRange = true;
      Game.nearNpc = npc;
      npc.direction = (byte)(hero.posX < npc.posX ? 2 : 0);
      // The action is set only on a change, so the animation does not restart each tick.
      if (npc.state != 1)
      {
        npc.state = 1;
        npc.setAction(1);
      }
    }
    else
    {
      if (npc.state != 0)
      {
        npc.state = 0;
        npc.setAction(0);
      }
      // The NPC turns every 41 ticks and walks without checking walls.
      if (++npc.stateTimer > 40)
      {
        npc.stateTimer = 0;
        npc.direction ^= 2;
      }
      npc.posX += npc.direction == 2 ? -npc.speed : npc.speed;
    }
    npc.setTransform(npc.direction);
    npc.nextFrame();
  }

  /**
   * A trigger's option 0 is its kind. Portals (0 back, 1 forward, 3 to town; 6 back on the first
   * maps) are armed while the hero stands on them and taken with select; 2 opens the place panel
   * in town and leads back to town elsewhere; 7 takes the hero from the arena to town. True when
   * the trigger acted at once.
   */
  public static boolean checkTrigger(GameData npc)
  {
    int kind = npc.options[0];
    int[] body = Game.player.getPartRect(0, true, false);
    // A trigger covers a 24 by 24 pixel square from its position.
    boolean on = SpritePlayer.rectsOverlap(body[0], body[1], body[2], body[3], npc.posX >> 7, npc.posY >> 7, 24, 24);
    // A portal needs the hero's x inside its tile, so that standing where the map loader puts him,
    // beside it, does not arm it.
    int x = (Game.player.posX >> 7) - (npc.posX >> 7);
    boolean inside = on && x > 0 && x < 24;
    switch (kind)
    {
    case 2:
      if (Game.mapId == 53)
      {
        // Or-ed in, so the request stays set until it is handled.
        Game.mapSelectPending |= on;
        return on;
      }
      // Away from map 53, kind 2 arms as the portal to town.
      return arm(inside, 3);
    case 0:
    case 1:
    case 3:
      return arm(inside, kind);
    case 6:
      return arm(inside, 0);
    case 7:
      if (on && Game.mapId != 53)
      {
        Game.nextMapId = 53;
        Game.entryPoint = 0;
        Game.mapChangePending = true;
        return true;
      }
    }
    // Kind 7 on map 53, and any other kind, does nothing here.
    return false;
  }

  /**
   * Arms portal kind for select while the hero is on the trigger, and disarms it when the hero
   * leaves.
   */
  private static boolean arm(boolean on, int kind)
  {
    if (on)
    {
      Game.portalInfo[0] = 1;
      Game.portalInfo[1] = (byte)kind;
    }
    else if (Game.portalInfo[1] == kind)
      Game.portalInfo[0] = 0;
    // Portals never act at once; select takes them.
    return false;
  }

  /**
   * Loot lying where a monster fell: the hero picks up its gold by touching it.
   */
  public static void updateChest(GameData npc)
  {
    int[] body = Game.player.getPartRect(0, true, false);
    // state -1 marks loot already taken, so it pays only once.
    if (npc.state >= 0 && SpritePlayer.rectsOverlap(body[0], body[1], body[2], body[3], npc.posX >> 7, npc.posY >> 7, 24, 24))
    {
      Player.gold += npc.options[0];
      Game.addParticle((byte)2, (npc.posX >> 7) + 12, npc.posY >> 7, 0, "金钱 +" + npc.options[0]);
      npc.state = -1;
    }
  }
}
