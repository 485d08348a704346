/**
 * The hero's progress (level, EXP, gold, base attributes) and the setting up of every actor's
 * sprite, body and combat values from its type.
 */
public final class Player
{
  static int level;
  static int exp;
  static int nextExp;
  static int gold;
  static int vitality;
  static int strength;
  static int agility;
  static int luck;
  private static SpriteData heroData;
  private static SpriteData bossData;

  /**
   * Gives a new actor its sprite, body and combat values: the hero (99), the boss (98), or a stage
   * monster by the level it was spawned with, its sprite the enemy set the map loaded.
   */
  public static void register(Monster a)
  {
    a.gravity = Game.toFixed(2);
    a.jumpPower = 16;
    switch (a.type)
    {
    case 99:
      if (heroData == null)
        heroData = new SpriteData("hero");
      a.setSprite(heroData);
      a.halfWidth = 10;
      a.halfHeight = 20;
      a.speed = Game.toFixed(7);
      // Returns before the HP line below: the hero's maxHp and hp are set by recalculate and
      // restore.
      return;
    case 98:
      if (bossData == null)
        bossData = new SpriteData("boss");
      a.setSprite(bossData);
      a.halfWidth = 14;
      a.halfHeight = 28;
      a.speed = Game.toFixed(3);
      a.chaseSpeed = Game.toFixed(4);
      a.attackRange = 40;
      a.sightRange = 300;
      a.fatigueLimit = 60;
      // A level 2 boss gets 720 HP, 28 attack, 240 EXP and defense 7.
      a.maxHp = 600 + a.level * 60;
      a.attackPower = 20 + a.level * 4;
      a.expReward = 200 + a.level * 20;
      a.baseDefense = a.defense = 5 + a.level;
      break;
    default:
      // Each loaded set replaces the one before, so every monster takes the last non-null set.
      for (int i = 0; i < Game.enemySprites.length; i++)
        if (Game.enemySprites[i] != null)
          a.setSprite(Game.enemySprites[i]);
      a.tauntFlags = new boolean[1];
      a.halfWidth = 12;
      a.halfHeight = 16;
      a.speed = Game.toFixed(2);
      a.chaseSpeed = Game.toFixed(3);
      a.attackRange = 30;
      a.sightRange = 120;
      // 20 walks, 21 chases the hero, 25 flies
      a.aiType = a.type == 20 ? 0 : a.type == 21 ? 1 : 2;
      // A level 3 monster gets 75 HP, 15 attack, 14 EXP and defense 3.
      a.maxHp = 30 + a.level * 15;
      a.attackPower = 6 + a.level * 3;
      a.expReward = 5 + a.level * 3;
      a.baseDefense = a.defense = a.level;
      break;
    }
    // Boss and monsters start at full HP.
    a.hp = a.maxHp;
  }

  /**
   * Works out the hero's combat values from level, attributes, the seven equipped items and the
   * running buffs, and the EXP the next level needs.
   */
  public static void recalculate(Monster hero)
  {
    // Level 5 needs 500 EXP for the next level.
    nextExp = 100 * level;
    hero.maxHp = 100 + level * 10 + vitality * 10;
    hero.attack = 10 + strength * 2;
    hero.baseDefense = agility;
    hero.hitRate = 80;
    hero.critRate = 5 + luck / 2;
    hero.dodge = agility;
    hero.luck = luck;
    for (int i = 0; i < 7; i++)
    {
      Item item = Game.items.getEquipped(i);
      // only the weapon in use counts of the three weapon slots
      if (item == null || i == 1 || i == 2)
        continue;
      EquipInfo stats = item.stats;
      hero.maxHp += stats.maxHp;
      // forging raises the item's own attack; the bonus level adds a tenth per level
      hero.attack += stats.attack + stats.attack * stats.bonusLevel / 10;
      hero.baseDefense += stats.defense;
      hero.hitRate += stats.hitRate;
      hero.critRate += stats.critRate;
      hero.dodge += stats.dodge;
      hero.luck += stats.luck;
    }
    // Buffs come after the equipment, so buff 2's fifth counts the items' attack too: 60 becomes
    // 72. Buffs with status 2 add nothing.
    for (int i = 0; i < Game.buffs.length; i++)
      if (Game.buffs[i] != null && Game.buffs[i].status != 2)
        switch (Game.buffs[i].kind)
        {
        case 1:
          hero.baseDefense += 10;
          break;
        case 2:
          hero.attack += hero.attack / 5;
          break;
        case 4:
          Game.cloneBuff = true;
          break;
        }
    // Copied after the buffs so that buff 1's ten reaches defense too.
    hero.defense = hero.baseDefense;
    // This lowers HP to a smaller maximum but never raises it; restore fills it.
    if (hero.hp > hero.maxHp)
      hero.hp = hero.maxHp;
  }

  /**
   * After a save has been read: the hero's values for the restored level and equipment, at full
   * HP.
   */
  public static void restore(Monster hero)
  {
    recalculate(hero);
    hero.hp = hero.maxHp;
  }

  /**
   * A newly equipped weapon in the main slot is the one the weapon sprite shows.
   */
  public static void onEquip(Item item)
  {
    if (item == Game.items.getEquipped(0))
      Game.weaponSprite.setAction(item.stats.imageIndex);
  }
}
