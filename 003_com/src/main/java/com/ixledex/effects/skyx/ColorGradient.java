/*
 * Maps a value in [0, 1] to a color by blending between ColorFrame keys, each a color paired with
 * a position. addColorFrame appends a key, rechecks the whole list and stores the result in a
 * flag. getColor checks that flag first: while it is set, getColor logs and returns zero.
 * Otherwise it picks the two keys around the input and blends their colors.
 */
package com.ixledex.effects.skyx;

import com.ixledex.io.log.Log;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;

public final class ColorGradient {
	public static final class ColorFrame {
		public final Vec3 color;
		public float gradient;
		
		public ColorFrame(Vec3 color, float gradient) {
			this.color = color.clone();
			this.gradient = gradient;
		}
	}
	
	private final Array<ColorFrame> frames;
	private boolean valid;
	
	public ColorGradient() {
		frames = new Array<ColorFrame>();
		valid = true;
	}
	
	/**
	 * The frame is kept even when the check fails. The list passes only if every position lies in
	 * [0, 1], exactly one frame sits at 0 and exactly one sits at 1. So after adding only a 0
	 * frame the flag stays set until a 1 frame is added.
	 */
	public final void addColorFrame(ColorFrame frame) {
		frames.add(frame);
		
		boolean success = true;
		boolean[] foundGradients = new boolean[2];
		
		for(int i=0; i < frames.size(); i++) {
			if(frames.get(i).gradient == 0) {
				if(foundGradients[0])
					success = false;
				else
					foundGradients[0] = true;
			}
			
			if(frames.get(i).gradient < 0 || frames.get(i).gradient > 1) {
				success = false;
				break;
			}
		}
		
		//the smallest gradient frame must have value 0
		//The biggest must have value 1
		if(foundGradients[0] == false)
			success = false;
		
		for(int i=0; i < frames.size(); i++) {
			if(frames.get(i).gradient == 1) {
				if(foundGradients[1])
					success = false;
				else
					foundGradients[1] = true;
			}
		}
		
		if(foundGradients[1] == false)
			success = false;
		
		// The flag ends up set exactly when some check failed.
		valid = !success;
	}
	
	public final void clear() {
		frames.clear();
	}
	
	public final Vec3 getColor(Vec3 output, float gradient) {
		if(valid) {
			Log.println("Malformed ColorGradient");
			output.setZero();
			return output;
		}
		
		if(frames.size() == 0) {
			output.setZero();
			return output;
		}
		else if(frames.size() == 1) {
			output.set(frames.get(0).color);
			return output;
		}
		
		// f1/b0 pick the nearest frame at or below gradient, and f2/b1 the nearest strictly
		// above. The -1 and 2 starting bounds lie outside [0, 1].
		int f1 = 0;
		float b0 = -1;
		for(int i=0; i < frames.size(); i++) {
			ColorFrame frame = frames.get(i);
			
			if(frame.gradient <= gradient && frame.gradient > b0) {
				f1 = i;
				b0 = frame.gradient;
			}
		}
		
		int f2 = 0;
		float b1 = 2;
		for(int i=0; i < frames.size(); i++) {
			ColorFrame frame = frames.get(i);
			
			if(frame.gradient > gradient && frame.gradient < b1) {
				f2 = i;
				b1 = frame.gradient;
			}
		}
		
		// Example: with frames at 0 and 0.5 and an input of 0.25, b0 is 0, b1 is 0.5 and the
		// weight is 0.5, an even mix of both colors.
		final float localGradient = (gradient - b0) / (b1 - b0);
		output.multiply(frames.get(f1).color, 1.0f - localGradient);
		output.addScale(output, frames.get(f2).color, localGradient);
		
		return output;
	}
}
