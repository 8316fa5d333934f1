/*
 * One enemy sprite with a single shot: show places it and makes it alive, move steps it, fire
 * launches a shot only when none is in flight, and draw renders both.
 */
package com.mimetix.galaxia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class Alien {

	static Bitmap images[] = new Bitmap[6];
	static Bitmap fireImages[] = new Bitmap[2];

	int x, y, dir, speedX, speedY, fireX, fireY;
	static int width = 36, height = 24, fireWidth = 12, fireHeight = 24, fireSpeed = 3;

	boolean alive;
	int type;

	Rect fireRect = new Rect();

	boolean flipped = false;


	public Alien(int type) {
		this.type = type;
	}


	public void show(int x, int y, int dir) {
		this.x = x;
		this.y = y;
		this.dir = dir;

		alive = true;

		speedX = 1;
		speedY = 0;

		flipped = false;
	}


	public void fire() {
		// A negative fireY marks that no shot is in flight, so calls to fire do nothing until
		// resetFire clears the current shot.
		if (fireY < 0) {
			fireX = x + width/2 - fireWidth/2;
			fireY = y + height;
		}
	}


	public void move() {
		// Once speedY is positive the alien moves diagonally by its own speeds and ignores dir.
		if (speedY > 0) {
			x += speedX;
			y += speedY;
		}
		else {
			x += dir * speedX;
		}
	}


	public void moveFire() {
		if (fireY >= 0)
			fireY += fireSpeed;
	}


	public void resetFire() {
		fireX = -1;
		fireY = -1;

		fireRect.setEmpty();
	}


	public void draw(Canvas canvas) {
		if (alive) {
			// two animation frames per alien type, alternating every 16 pixels
			Bitmap image = images[type * 2 + (x/16%2 == 0 ? 0 : 1)];
			canvas.drawBitmap(image, x, y, null);
		}

		if (fireY >= 0) {
			// fireRect is only refreshed here, so it holds the shot's bounds as of the last draw.
			fireRect.set(fireX, fireY, fireX + fireWidth, fireY + fireHeight);
			canvas.drawBitmap(fireImages[fireY/10%2 == 0 ? 0 : 1], fireX, fireY, null);
		}
	}
}
