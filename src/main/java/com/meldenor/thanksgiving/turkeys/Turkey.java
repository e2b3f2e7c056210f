/*
 * Models one turkey sprite that walks sideways at a fixed speed, cycles four animation frames, and
 * is reported finished once it is 230 pixels past either screen edge.
 */
package com.meldenor.thanksgiving.turkeys;

import android.graphics.Bitmap;

public class Turkey {
	float x, end, y, startY, start;
	int speed, direction, pace = 0, maxWidth, maxHeight, currentStep;
	Bitmap bitmap;
	public Turkey(float strt, float en, float yCoordinate, int speedFactor, Bitmap bit, int width, int height, int dir, int cStep) {
		bitmap = bit;
		x = strt;
		end = en;
		y = yCoordinate;
		speed = speedFactor;
		maxWidth = width;
		maxHeight = height;
		currentStep = cStep;
		startY = yCoordinate;
		direction = dir;
	}
	void tick(int iterationSpeed) {
		// Every third tick (pace 0, 3, 6, …) moves the frame forward, and index 3 resets to 0.
		if( pace % 3 == 0) {
			if (currentStep > 2) {
				currentStep = 0;
			} else {
				currentStep++;
			}
		}
		// Moves left by speed when start is greater than end, otherwise moves right.
		if(start > end) {
			x -= speed;
		} else {
			x += speed;
		}
		pace++;
	}
	boolean isDone() {
		// For maxWidth 480, the turkey is finished once x is below -230 or above 710.
		if(x < -230 || x > maxWidth + 230)                            //return whether the turkey is off the screen so it can be regenerated
		{
		   return true;
		}
		else
		{
		   return false;
		}
	}
}
