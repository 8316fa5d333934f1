/*
 * Holds one player ship's state. show resets position, lives, speed and shot, and move applies the
 * speed each frame. Only one shot exists at a time, with fireY below zero meaning none. hit starts
 * a shield countdown that draw decrements once per frame.
 */
package com.mimetix.galaxia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Spaceship {
	static Bitmap [] explodeImages = new Bitmap [2];
	static Bitmap image;
	static int width = 40;
    static int height = 40;
	static int mwidth = width/2;
	static int fireWidth = 3;
	static int fireHeight = 20;
	static int fireSpeed = 12;
	
	int x, y, initialY, fireX, fireY;
	boolean alive;
    int shield = 0;
    int life;
    float dir = 0;  // horizontal speed: negative moves left, positive moves right
	Paint paint = new Paint();
	Rect fireRect = new Rect();
	Paint shieldPaint = new Paint();
	
	public Spaceship(int speed) {
		// Writes a static field, so the speed applies to every ship.
		fireSpeed = speed;
	}	
		
	public void show(int x, int y) {
		this.x = x;
		this.y = y;
		dir = 0;
		initialY = y;
		alive = true;
		shield = 0;
		life = 3;
	    resetFire(); 
		paint.setColor(Color.CYAN);
		shieldPaint.setAlpha(128);
	}
	
	public void move() {
		// apply physics
		if (dir < -3) {
			dir += 0.5; // deceleration
		}
		else if (dir > 3) {
			dir -= 0.5;
		}
		x += dir; 
		if (Galaxia.roundDisplay) {
			// dist is 0 at the screen centre and 1 at an edge, so y runs from initialY at the
			// centre up to initialY-height at an edge.
			double dist = (double) Math.abs(x+mwidth-SpaceView.mwidth)/SpaceView.mwidth;
			y = (int) (initialY-height+height*(Math.cos(Math.PI*dist/2))); 
		}		
	}
	
	public void fire() {
		if (fireY < 0) {
		    fireX = x + width/2 - fireWidth/2;
		    fireY = y-fireHeight;
		}
	}
	
	public void moveFire() {
	    if (fireY >= 0) fireY -= fireSpeed;
	}
	
	public void resetFire() {
		fireX = -1;
		fireY = -1;
		fireRect.setEmpty();
	}
	
	public void hit() {
		if (shield==0) {
		    life--;
		    // Gives 50 drawn frames during which further hits are ignored.
		    shield = 50;
		    if (life==0) {
		    	alive = false;
		    }
		}
	}
	
	public boolean hasShield() {
		return (shield>0);
	}
	
	public void draw(Canvas g) {
		if (alive) {
			if (shield>0) {
		    	g.drawBitmap(image, x, y, shieldPaint);
		        shield--;
		    }
		    else {
		    	g.drawBitmap(image, x, y, null);
		    }
			if (fireY >= 0) {
				fireRect.set(fireX, fireY, fireX+fireWidth, fireY+fireHeight);
				g.drawRect(fireRect, paint);
			}
		}
	}

}
