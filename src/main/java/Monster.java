/*
 * Moves and draws one fighter on a grid of 24-pixel tiles, with positions in fixed point as pixels
 * shifted left by 7. update runs the vertical physics each tick: in the air it applies capped
 * gravity and checkCollision looks for a ceiling or floor, and on the ground it starts a fall once
 * no floor lies below. setState is the main way to change state; it sets inAir and the animation,
 * and remaps the requested state through Game.stateTable when type is 99. render draws the shadow,
 * body parts and weapon, and drawHealthBar draws the bar and advances the hit flash.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor
{
	int moveTimer;
	int attackTimer;
	int attackCooldown;
	int level;
	int targetX;
	int targetY;
	int attackRange;
	int attackPower;
	int spawnX;
	byte[] dropItems;
	int fatigue;
	byte itemType;
	byte itemCount;
	int sequenceIndex;
	byte[] hitCounts;
	byte hurtTimer;
	byte pauseTimer;
	byte[] skillList;
	int score;
	int fatigueLimit;
	int gravity;
	byte comboCount;
	byte landTimer;
	int halfHeight;
	int chaseSpeed;
	int chaseRange;
	int fleeRange;
	int sightRange;
	int hp;
	int maxHp;
	byte attackType;
	boolean isAttacking;
	boolean isFleeing;
	boolean inAir;
	boolean jumping;
	boolean isHit;
	boolean spawnFlag;
	int jumpPower;
	int initialFrame;
	byte initialState;
	private String label;
	int[][] pathData;
	int randomOffset;
	private byte blinkCounter;
	boolean hurtEffect;
	private byte hitEffectAction;
	byte phase;
	boolean[] tauntFlags;
	private int tauntDelay;
	int tauntTimer;
	/**
	 * Counts down once per drawHealthBar call. Flash frames show while it is above 7, and reaching
	 * 0 resets it to 10 and clears hurtEffect.
	 */
	int hitEffectTimer;
	int reward = 0;
	int halfWidth;
	byte waitTimer;
	byte waitDelay;

	public Monster(int x, int y)
	{
		label = null;
		skillList = null;
		dropItems = null;
		hitEffectTimer = 10;
		hurtEffect = false;
		isHit = false;
		pauseTimer = 0;
		inAir = false;
		jumping = false;
		fatigue = 0;
		attackType = 0;
		comboCount = 0;
		landTimer = 0;
		isAttacking = false;
		tauntFlags = null;
		tauntDelay = 20;
		tauntTimer = 0;
		randomOffset = 0;
		pathData = null;
		phase = 0;
		hitEffectAction = 0;
		blinkCounter = 0;
		hitCounts = new byte[]{0, 0};
		posX = Game.toFixed(60);
		posY = Game.toFixed(450);
		type = 99;
		Player.register(this);
	}

	/**
	 * spawnX keeps the starting fixed-point x. initialState and initialFrame are read after
	 * setState(1), so for type 99 they hold the state remapped through stateTable.
	 */
	public Monster(int x, int y, short monsterType, byte facing, boolean flag, int spawnId, int level)
	{
		label = null;
		skillList = null;
		dropItems = null;
		hitEffectTimer = 10;
		hurtEffect = false;
		isHit = false;
		pauseTimer = 0;
		inAir = false;
		jumping = false;
		fatigue = 0;
		attackType = 0;
		comboCount = 0;
		landTimer = 0;
		isAttacking = false;
		tauntFlags = null;
		tauntDelay = 20;
		tauntTimer = 0;
		randomOffset = 0;
		pathData = null;
		phase = 0;
		hitEffectAction = 0;
		blinkCounter = 0;
		spawnFlag = flag;
		type = monsterType;
		posX = Game.toFixed(x);
		spawnX = posX;
		posY = Game.toFixed(y);
		direction = facing;
		this.level = level;
		Player.register(this);
		setState((byte)1);
		if(type != 98)
		{
			randomOffset += Game.random(-3, 3);
		}
		initialState = state;
		initialFrame = frameIndex;
		waitDelay = (byte)Game.random(10, 50);
		waitTimer = waitDelay;
		label = Game.getMonsterName(type);
	}

	public final void update()
	{
		// Any nonzero pauseTimer freezes all movement for this tick; setState(10) sets it to 23
		// for type 99.
		if(pauseTimer != 0)
			return;
		if(inAir)
		{
			// Rising: a ceiling hit (mode 2) zeroes the upward speed. Otherwise the actor moves,
			// and once velocityY reaches 0 it switches to falling state 3, except in states 6, 31,
			// 33 and 35, which keep their own animation.
			if(velocityY < 0)
			{
				applyGravity();
				if(!checkCollision(2))
				{
					posY += velocityY;
					if(velocityY >= 0 && state != 6 && state != 31 && state != 33 && state != 35)
						setState((byte)3);
					return;
				}
				velocityY = 0;
				if(state != 6 && state != 31 && state != 33 && state != 35)
					setState((byte)3);
				return;
			}
			// Falling: mode 3 reports a landing only when this step carries the feet into a lower
			// row that holds a floor tile, and it has already snapped posY onto that floor.
			applyGravity();
			if(checkCollision(3))
			{
				switch(state)
				{
				case 6:
					setState((byte)7);
					break;

				case 8:
					setState((byte)5);
					inAir = false;
					jumping = false;
					break;

				case 35:
					break;

				default:
					if(type == 99)
					{
						setState((byte)18);
						break;
					}
					setState((byte)1);
					break;
				}
				velocityY = 0;
				return;
			}
			posY += velocityY;
			return;
		}
		switch(state)
		{
		case 4:
			return;

		// States 5 and 7 have their own transitions when the floor disappears: 5 goes to 8, and 7
		// resets landTimer and returns to 6.
		case 5:
			if(!checkCollision(0))
			{
				setState((byte)8);
				return;
			}
			break;

		case 7:
			if(!checkCollision(0))
			{
				landTimer = 0;
				setState((byte)6);
				return;
			}
			break;

		case 35:
			return;

		default:
			if(!checkCollision(0))
			{
				// When type 99 walks off a ledge it copies its speed into Game.moveSpeed. It adds
				// 3 pixels if it is still in its form's first state past frame 9 - 4 * heroForm;
				// with heroForm 1 that threshold is frame 5.
				if(type == 99)
				{
					Game.moveSpeed = speed;
					if(initialState == Game.stateTable[Game.heroForm][0] && frameIndex > 9 - (Game.heroForm << 2))
						Game.moveSpeed += Game.toFixed(3);
				}
				setState((byte)3);
			}
			break;
		}
	}

	public final void startJump()
	{
		velocityY = -Game.toFixed(jumpPower);
		setState((byte)2);
	}

	/**
	 * Steps 5 pixels up, clamped at 24 + halfHeight. Any type but 99 also steps 5 pixels away from
	 * the player, with x clamped between 24 + halfWidth + 1 and mapMaxX - halfWidth - 1.
	 */
	public final void retreat()
	{
		int dx = posX - Game.player.posX;
		int minY = Game.toFixed(24) + Game.toFixed(halfHeight);
		int step = Game.toFixed(5);
		int maxX = Game.toFixed(Game.mapMaxX - halfWidth - 1);
		int minX = Game.toFixed(24 + halfWidth + 1);
		if(type != 99)
		{
			if(dx < 0)
			{
				posX -= step;
				if(posX <= minX)
					posX = minX;
			} else
			{
				posX += step;
				if(posX >= maxX)
					posX = maxX;
			}
		}
		posY -= step;
		if(posY < minY)
			posY = minY;
	}

	public final void render(Graphics g)
	{
		int screenX = getScreenX();
		int screenY = getScreenY();
		if(state == -1)
		{
			paint(g, screenX, screenY);
			return;
		}
		int shadowY = Stage.screenY(posX, posY);
		Game.shadowSprite.setTransform(direction);
		Game.shadowSprite.paint(g, screenX, shadowY + Game.shadowOffset);
		switch(type)
		{
		case 98:
		case 99:
			render(g, screenX, screenY);
			return;

		default:
			// tauntFlags is read without a null check, so it must be assigned before a type other
			// than 98 or 99 is rendered; both constructors set it to null.
			if(tauntFlags[0] && tauntTimer > tauntDelay)
				Game.drawOutlinedText(g, "我鄙视比我跳的高的！", screenX, screenY - 43, 17, 16777215, 144872);
			paint(g, screenX, screenY);
			if(hurtTimer > 0)
			{
				// hurtTimer 3, 2, 1 selects stun frames 0, 1, 2.
				Game.stunSprite.frameIndex = 3 - hurtTimer;
				Game.stunSprite.paint(g, screenX, screenY - halfHeight - 22);
			}
			return;
		}
	}

	public final void drawHealthBar(Graphics g)
	{
		g.setColor(255, 0, 0);
		int barWidth;
		int barOffset;
		switch(type)
		{
		case 98:
			barWidth = 22;
			barOffset = 35;
			g.setColor(16777215);
			break;

		case 99:
			barWidth = 22;
			barOffset = 35;
			g.setColor(16711680);
			break;

		default:
			barWidth = 30;
			barOffset = 40;
			g.setColor(16776960);
			break;
		}
		// hp is scaled to the bar width: with barWidth 30, hp 45 and maxHp 90, the filled part is
		// 15 pixels. maxHp must not be 0.
		int filled = barWidth * hp / maxHp;
		int left = getScreenX() - (barWidth >> 1);
		g.fillRect(left, getScreenY() - barOffset, filled, 5);
		g.setColor(0);
		g.drawRect(left, getScreenY() - barOffset, barWidth, 5);
		if(type != 99)
		{
			g.setColor(26163);
			g.drawString(label, left, getScreenY() - barOffset - 1, 36);
		}
		// A fresh flash (timer 10) picks a transform from Game.random(0, 7), and frames 0, 1, 2
		// are drawn at timers 10, 9, 8.
		if(hitEffectTimer == 10)
			hitEffectAction = (byte)Game.random(0, 7);
		if(hitEffectTimer > 7)
		{
			Game.hitSprite.setTransform(hitEffectAction);
			Game.hitSprite.frameIndex = 10 - hitEffectTimer;
			Game.hitSprite.paint(g, getScreenX(), getScreenY());
		}
		blinkCounter++;
		if(blinkCounter > 3 || hitEffectTimer < 6)
			blinkCounter = 0;
		hitEffectTimer--;
		if(hitEffectTimer <= 0)
		{
			hitEffectTimer = 10;
			hurtEffect = false;
		}
	}

	/**
	 * Flips direction between 0 and 2, then reapplies the state quietly so the sprite transform
	 * follows without restarting frames.
	 */
	public final void turnAround()
	{
		if(direction == 2)
		{
			direction = 0;
			setStateQuietly(state);
			return;
		}
		direction = 2;
		setStateQuietly(state);
	}

	public final boolean isExhausted()
	{
		if(fatigue > fatigueLimit)
			return true;
		return false;
	}

	/**
	 * Adds gravity each tick, but the downward speed never exceeds 23 pixels in fixed point.
	 */
	private void applyGravity()
	{
		if(velocityY < Game.toFixed(23))
		{
			velocityY += gravity;
			if(velocityY > Game.toFixed(23))
				velocityY = Game.toFixed(23);
		}
	}

	/**
	 * Looks at the row just below the feet, and drops one pixel into state 3 when both edge tiles
	 * are 31 or lower. Tile 31 therefore counts as floor in checkCollision but can be dropped
	 * through here.
	 */
	public final void fall()
	{
		int row = ((posY >> 7) + halfHeight) / 24 + 1;
		int leftCol = ((posX >> 7) - halfWidth) / 24;
		int rightCol = ((posX >> 7) + halfWidth) / 24;
		if(Game.collisionMap[row][leftCol] <= 31 && Game.collisionMap[row][rightCol] <= 31)
		{
			posY += Game.toFixed(1);
			setState((byte)3);
		}
	}

	/**
	 * Looks one step ahead in the facing direction, at the row that one gravity step would reach;
	 * a tile of value 30 under either edge means no ground.
	 */
	public final boolean hasGround()
	{
		boolean result = true;
		int row = ((posY >> 7) + halfHeight + (gravity >> 7)) / 24;
		int dx = speed >> 7;
		if(direction == 2)
			dx = -dx;
		int rightCol = ((posX >> 7) + halfWidth + dx) / 24;
		int leftCol = ((posX >> 7) - halfWidth + dx) / 24;
		if(Game.collisionMap[row][leftCol] == 30 || Game.collisionMap[row][rightCol] == 30)
			result = false;
		return result;
	}

	/**
	 * Checks every row the body spans, in the column the leading edge would enter. On tile 37, 38
	 * or 32 it snaps x flush to that tile and returns false. For example, pixel x 100, halfWidth
	 * 10 and a 3-pixel step give column 113 / 24 = 4, so the new x is 85 pixels. An index out of
	 * range also counts as blocked.
	 */
	public final boolean tryMove(int dx)
	{
		int bottomRow = ((posY >> 7) + halfHeight) / 24;
		try
		{
			if(dx > 0)
			{
				int col = ((posX >> 7) + halfWidth + (dx >> 7)) / 24;
				for(int row = ((posY >> 7) - halfHeight) / 24; row <= bottomRow; row++)
				{
					if(Game.collisionMap[row][col] == 37 || Game.collisionMap[row][col] == 38 || Game.collisionMap[row][col] == 32)
					{
						// stop just left of the blocking tile
						posX = col * 24 - halfWidth - 1 << 7;
						return false;
					}
				}
				return true;
			}
			int col = ((posX >> 7) - halfWidth + (dx >> 7)) / 24;
			for(int row = ((posY >> 7) - halfHeight) / 24; row <= bottomRow; row++)
			{
				if(Game.collisionMap[row][col] == 37 || Game.collisionMap[row][col] == 38 || Game.collisionMap[row][col] == 32)
				{
					// stop just right of the blocking tile
					posX = (col + 1) * 24 + halfWidth << 7;
					return false;
				}
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Modes 0, 1, 14 and 15 test the floor one gravity step below the feet, where tiles above 30
	 * are solid, and put the feet one pixel above that row. Modes 2 and 16 test the ceiling one
	 * velocity step above the head, where tiles of 37 and up block. Modes 3 and 17 react only to a
	 * downward step into a new row. Other modes return false.
	 */
	private boolean checkCollision(int mode)
	{
		switch(mode)
		{
		case 0:
		case 1:
		case 14:
		case 15:
		{
			int row = ((posY >> 7) + halfHeight + (gravity >> 7)) / 24;
			int rightCol = ((posX >> 7) + halfWidth) / 24;
			int leftCol = ((posX >> 7) - halfWidth) / 24;
			if(Game.collisionMap[row][leftCol] <= 30 && Game.collisionMap[row][rightCol] <= 30)
				break;
			posY = Game.toFixed(row * 24 - halfHeight - 1);
			return true;
		}

		case 2:
		case 16:
		{
			int row = ((posY >> 7) - halfHeight - Game.abs(velocityY >> 7)) / 24;
			int rightCol = ((posX >> 7) + halfWidth) / 24;
			int leftCol = ((posX >> 7) - halfWidth) / 24;
			if(Game.collisionMap[row][leftCol] < 37 && Game.collisionMap[row][rightCol] < 37)
				break;
			posY = Game.toFixed((row + 1) * 24 + halfHeight);
			return true;
		}

		case 3:
		case 17:
		{
			int row = ((posY >> 7) + halfHeight) / 24;
			int nextRow = ((posY >> 7) + halfHeight + (velocityY >> 7)) / 24;
			if(row == nextRow)
				return false;
			if(row < nextRow)
			{
				int rightCol = ((posX >> 7) + halfWidth) / 24;
				int leftCol = ((posX >> 7) - halfWidth) / 24;
				byte leftTile = Game.collisionMap[nextRow][leftCol];
				byte rightTile = Game.collisionMap[nextRow][rightCol];
				if(leftTile <= 30 && rightTile <= 30)
					break;
				posY = Game.toFixed(nextRow * 24 - halfHeight - 1);
				return true;
			}
			break;
		}

		default:
			break;
		}
		return false;
	}

	/**
	 * When blocked, a grounded actor jumps if Game.nextRandom() % 15 is 0. Otherwise it stays
	 * where tryMove left it, already aligned to the wall.
	 */
	public final void moveHorizontally()
	{
		if(direction == 0)
		{
			if(!tryMove(speed))
			{
				if(!inAir && Game.nextRandom() % 15 == 0)
					startJump();
				return;
			}
			posX += speed;
		} else
		{
			if(tryMove(-speed))
			{
				posX -= speed;
				return;
			}
			if(!inAir && Game.nextRandom() % 15 == 0)
				startJump();
		}
	}

	/**
	 * Each frame row holds its part count at index 0, then four values per part from index 3. Part
	 * types below 15 draw the weapon with frame partType - 7, so type 9 shows weapon frame 2.
	 * Types 15 to 30 draw nothing, and higher types draw the sprite part.
	 */
	public final void render(Graphics g, int x, int y)
	{
		if(!started)
		{
			started = true;
		}
		short transform = transforms == null ? sprite.actions[actionIndex][1] : transforms[actionIndex];
		int frame = getFrame();
		short partCount = sprite.frames[frame][0];
		int offset = 3;
		for(int part = 0; part < partCount; part++)
		{
			int partType = sprite.frames[frame][offset + 0] & 0xff;
			short partId = sprite.frames[frame][offset + 3];
			if(partType < 31)
			{
				// low part types mark where the weapon is drawn
				if(partType < 15)
				{
					int[] pos = getPartOffset(0, true, true);
					Game.weaponSprite.posX = pos[0];
					Game.weaponSprite.posY = pos[1];
					byte weaponAction = 0;
					if(type == 99)
					{
						// Type 99 shows the equipped weapon's action, or action 5 when nothing, or
						// an item of kind 0, is equipped.
						if(Game.items.getEquipped(0) != null && Game.items.getEquipped(0).stats.kind != 0)
							weaponAction = Game.items.getEquipped(0).stats.actionId;
						else
							weaponAction = 5;
					}
					if(type == 98)
						weaponAction = 1;
					Game.weaponSprite.actionIndex = weaponAction;
					Game.weaponSprite.frameIndex = partType - 7;
					Game.weaponSprite.transforms[Game.weaponSprite.actionIndex] = SpriteData.partTransforms[partId][transform];
					Game.weaponSprite.paint(g, Game.weaponSprite.getScreenX(), Game.weaponSprite.getScreenY());
				}
			} else
			if(sprite.nativeTransform)
				sprite.drawPartTransformed(g, x, y, frame, transform, offset);
			else
				sprite.drawPart(g, x, y, frame, transform, offset);
			offset += 4;
		}
	}

	public final void clearTauntFlag()
	{
		tauntFlags[0] = false;
		tauntTimer = 0;
	}

	private void applyAnimation()
	{
		setAction(state);
		setTransform(direction);
	}

	// switches the action without restarting its frames
	private void syncAction()
	{
		actionIndex = state;
		setTransform(direction);
	}

	public final void setState(byte newState)
	{
		// For type 99 the requested state is remapped through stateTable for the current hero, so
		// the switch below tests the mapped value.
		stateTimer = 0;
		if(type == 99)
			state = Game.stateTable[Game.heroForm][newState];
		else
			state = newState;
		switch(state)
		{
		case -2:
			return;

		// When type is not 99, the equipped weapon's element is -6 and Game.random(0, 99) is below
		// 10, it spawns effect 43. It then moves straight on to Game.stateSequence[sequenceIndex].
		case -1:
			if(type != 99 && Game.items.getEquipped(0) != null && Game.items.getEquipped(0).stats.element == -6 && Game.random(0, 99) < 10)
				Stage.spawnEffect((byte)43, this, true);
			setAction(0);
			setState(Game.stateSequence[sequenceIndex]);
			return;

		case 2:
		case 3:
		case 6:
		case 8:
		case 16:
		case 17:
			inAir = true;
			applyAnimation();
			return;

		case 4:
		case 22:
		case 23:
		case 31:
			applyAnimation();
			return;

		case 5:
			// An actor whose initial state is 5 keeps its running frames instead of restarting the
			// action.
			if(initialState == 5)
			{
				syncAction();
				return;
			}
			applyAnimation();
			return;

		case 10:
			if(type == 99)
				pauseTimer = 23;
			inAir = true;
			applyAnimation();
			return;

		case 26:
			inAir = false;
			jumping = false;
			applyAnimation();
			return;

		case 29:
			if(type == 99)
				Game.heroHit = true;
			inAir = false;
			jumping = false;
			applyAnimation();
			return;

		case 33:
			velocityY = -Game.toFixed(20);
			inAir = true;
			applyAnimation();
			return;

		case 35:
		case 36:
			if(type == 99)
				Game.heroHit = true;
			applyAnimation();
			return;

		case 37:
			if(type == 99)
				Game.heroHit = true;
			applyAnimation();
			return;

		default:
			inAir = false;
			jumping = false;
			applyAnimation();
			return;
		}
	}

	/**
	 * Unlike setState, it leaves stateTimer and the current frame alone. States not listed change
	 * only the state value and keep the old action.
	 */
	public final void setStateQuietly(byte newState)
	{
		if(type == 99)
			state = Game.stateTable[Game.heroForm][newState];
		else
			state = newState;
		switch(state)
		{
		case 2:
		case 3:
		case 10:
		case 16:
		case 17:
			inAir = true;
			// falls through
		case 0:
		case 1:
		case 9:
		case 29:
		case 34:
			syncAction();
			break;

		default:
			break;
		}
	}
}
