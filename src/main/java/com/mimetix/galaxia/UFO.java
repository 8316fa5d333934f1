/*
 * A saucer that show() places and marks alive, then steps dir × speed pixels along x on each
 * move() call, drawing from two static frames shared by every saucer and chosen by its x.
 */
package com.mimetix.galaxia;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class UFO {

	static Bitmap images[] = new Bitmap[2];
	static int width = 40, height = 20;

	int x, y, dir, speed;

	boolean alive;


	public UFO(int speed) {
		this.speed = speed;
	}


	public void show(int x, int y, int dir) {
		this.x = x;
		this.y = y;
		this.dir = dir;

		alive = true;
	}


	public void move() {
		x += dir * speed;
	}


	public void remove() {
		alive = false;
	}


	public void draw(Canvas canvas) {
		// two animation frames, alternating every 16 pixels
		canvas.drawBitmap(images[x/16%2 == 0 ? 0 : 1], x, y, null);
	}
}
