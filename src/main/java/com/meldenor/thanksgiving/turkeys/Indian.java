/*
 * Holds the position, speed and animation frame of one walking sprite, which moves sideways by its
 * speed on each tick until it passes 165 pixels beyond either screen edge.
 */
package com.meldenor.thanksgiving.turkeys;

import android.graphics.Bitmap;

public class Indian {
	float x, end, y, startY, start;
	int speed, direction, pace = 0, maxWidth, maxHeight, currentStep;
	Bitmap bitmap;
	public Indian(float strt, float en, float yCoordinate, int speedTemp, Bitmap bitmapTemp, int width, int height, int dir, int cStep) {
		bitmap = bitmapTemp;
		x = strt;
		end = en;
		y = yCoordinate;
		speed = speedTemp;
		maxWidth = width;
		maxHeight = height;
		currentStep = cStep;
		startY = yCoordinate;
		direction = dir;
	}
	void tick(int iterationSpeed) {
		// On every third tick the frame index steps 0, 1, 2, 3 and then wraps back to 0.
		if( pace % 3 == 0) {
			if (currentStep > 2) {
				currentStep = 0;
			} else {
				currentStep++;
			}
		}
		if(start > end) {
			x -= speed;
		} else {
			x += speed;
		}
		pace++;
	}
	boolean isDone() {
		// With maxWidth 480, this returns true once x is below -165 or above 645.
		if(x < -165 || x > maxWidth + 165) {
			return true;
		}
		else {
			return false;
		}
	}
}
