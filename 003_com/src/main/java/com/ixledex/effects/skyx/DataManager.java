/*
 * Runs a 3D cellular-automaton cloud simulation on a width by height by depth grid and packs its
 * density and lighting into two byte volume textures bound to the SkyX volumetric cloud materials.
 * initialize builds the grids, the random table, the maps and the buffers. update then spreads
 * four stepCells phases (grow, automaton, density, sun light) across each period, running forward
 * and then backward in time. A finished rising pass is uploaded to texture 0 and a finished
 * falling pass to texture 1. applyDisturbances sets the per-cell seed, grow and decay rates from
 * ellipsoid regions that decide where clouds form.
 */
package com.ixledex.effects.skyx;

import com.ixledex.material.Map;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.util.Array;

import soldelio.water.Disturbance;
import soldelio.water.SkyXMaterialManager;

public final class DataManager {
	public static class Cell {
		boolean seeded, filled, dense;
		float seedRate, decayRate, growRate, densityValue, detailValue;
		
		protected Cell() {}
	}
	
	final Array<Disturbance> disturbances;
	Cell[][][] cells;
	/**
	 * Holds the filled flags copied in phase 0, so that phase 1 reads neighbours as they were
	 * before any cell in that pass changed.
	 */
	private Cell[][][] previousCells;
	float elapsed, period;
	int width, height, depth, step, lastStep, lastSlice,
	iterations;
	/**
	 * Indexes 0 and 1 pair each density texture map with its byte buffer in textureBuffers.
	 */
	private final Map[] maps;
	private final TextureByte[] textureBuffers;
	private float[] randoms;
	private int randomIndex;
	private boolean rising;
	private VolClouds volClouds;
	
	/**
	 * Cycles through the 1024 precomputed values. randomIndex starts at -1, so the first call
	 * returns randoms[0].
	 */
	private float nextRandom() {
		randomIndex++;
		if(randomIndex >= randoms.length)
			randomIndex = 0;
		return randoms[randomIndex];
	}
	
	DataManager(VolClouds owner) {
		this.volClouds = owner;
		width = 0;
		height = 0;
		depth = 0;
		elapsed = 0;
		period = 10;
		lastSlice = 0;
		lastStep = 0;
		step = 0;
		iterations = 250;
		rising = true;
		disturbances = new Array<Disturbance>();
		maps = new Map[2];
		textureBuffers = new TextureByte[2];
	}
	
	/**
	 * Releases the map assets and drops all grids. initialize calls this first, so initializing
	 * again replaces the previous textures.
	 */
	protected final void reset() {
		for(int i=0; i < 2; i++) {
			if(maps[i] != null)
				maps[i].unreferenceAssets();
			maps[i] = null;
			textureBuffers[i] = null;
		}
		
		cells = null;
		previousCells = null;
		randoms = null;
		depth = 0;
		height = 0;
		width = 0;
	}
	
	protected final void initialize() {
		reset();
		
		width = 128;
		height = 128;
		depth = 20;
		
		randomIndex = -1;
		randoms = new float[1024];
		for(int i=0; i < 1024; i++)
			randoms[i] = Utils.randomRange(0.0f, 1.0f);
		
		cells = createCells(true);
		previousCells = createCells(false);
		
		for(int i=0; i < 2; i++) {
			final int j = i;
			
			SkyXMaterialManager mm = volClouds.getSkyX().getMaterialManager();
			AssetManager am = volClouds.getSkyX().getAssetManager();
			String name = "/skyx/textures/@VolCloudsDensity" + String.valueOf(j);
			
			Map map = new Map(Map.MapType.valuesCached()[j]);
			map.setTexture(am, name);
			maps[j] = map;
				
			// Three channels per voxel; uploadTexture writes only the first two.
			textureBuffers[j] = new TextureByte(3, width, height, depth);
			
			mm.getOrCreateSurface(SkyX.MaterialName.SkyX_VolClouds).getPass(0).getMaterialSurface().getMapList().put(map);
			mm.getOrCreateSurface(SkyX.MaterialName.SkyX_VolClouds_Lightning).getPass(0).getMaterialSurface().getMapList()
					.put(map);
		}
	
		// Both textures start from the same initial grid.
		uploadTexture(cells, 0);
		uploadTexture(cells, 1);
	}
	
	/**
	 * step maps elapsed time onto 4*width units: step/width picks the stepCells phase and
	 * step%width the column reached. Example: width 128, period 10 and elapsed 3 give step 153,
	 * which is phase 1, column 25. A falling pass measures progress from period-elapsed, so both
	 * directions run phases 0 to 3 in order.
	 */
	protected final void update(float timeSinceLastFrame) {
		if(rising) {
			elapsed+=timeSinceLastFrame;
			
			step = (int) (((elapsed / period) * 4 * width));
			
			if(step > 4*width)
				step = 4*width;
			
			// When a phase boundary is crossed, every phase from lastSlice on is finished to width
			// and the current phase only up to step%width. Zeroing lastStep makes the later phases
			// start at column 0. At step 4*width the phase index is 4, which matches no case in
			// stepCells.
			if((step / width) != (lastStep / width)) {
				for(int i=lastSlice; i <= (step / width); i++) {
					stepCells(i, lastStep % width, (step / width) != i ? width : step % width);
					lastStep = 0;
				}
			}
			else if(lastStep != step)
				stepCells((step / width), lastStep % width, step % width);
			
			lastSlice = step / width;
			lastStep = step;
			
			// The pass is complete: upload to texture 0 and reverse direction.
			if(elapsed >= period) {
				uploadTexture(cells, 0);
				elapsed = period;
				rising = !rising;
				step = 0;
				lastStep = 0;
				lastSlice = 0;
			}
		}
		else {
			elapsed-= timeSinceLastFrame;
			
			step = (int) ((((period-elapsed) / period) * 4 * width));
			
			if(step < 0)
				step = 0;
			
			if((step / width) != (lastStep / width)) {
				for(int i=lastSlice; i <= (step / width); i++) {
					stepCells(i, lastStep % width, (step / width) != i ? width : step % width);
					lastStep = 0;
				}
			}
			else if(lastStep != step)
				stepCells((step / width), lastStep % width, step % width);
			
			lastSlice = step / width;
			lastStep = step;
			
			if(elapsed <= 0) {
				uploadTexture(cells, 1);
				elapsed = 0;
				rising = !rising;
				step = 0;
				lastStep = 0;
				lastSlice = 0;
			}
		}
	}
	
	private Cell[][][] createCells(boolean fill) {
		Cell[][][] cells = new Cell[width][height][depth];
		for(int i=0; i < width; i++) {
			for(int j=0; j < height; j++) {
				for(int k=0; k < depth; k++) {
					cells[i][j][k] = new Cell();
				}
			}
		}
		
		if(!fill)
			return cells;
		
		for(int i=0; i < width; i++) {
			for(int j=0; j < height; j++) {
				for(int k=1; k < depth; k++) {
					Cell cell = cells[i][j][k];
					cell.filled = false;
					cell.dense = false;
					cell.seeded = false;
					
					cell.growRate = 0.0f;
					cell.decayRate = 1.0f;
					cell.seedRate = 0.0f;
					
					cell.densityValue = 0.0f;
					cell.detailValue = 1.0f;		
				}
			}
		}
		
		return cells;
	}
	
	/**
	 * Processes columns startX up to endX for one phase. Order matters: phase 1 reads the copy
	 * written in phase 0, and phase 3 reads the densityValue computed in phase 2.
	 */
	final void stepCells(int i, int startX, int endX) {
		int x, y, z;
		switch(i) {
			//grow
			case 0:
				for(x = startX; x < endX; x++) {
					for(y = 0; y < height; y++) {
						for(z = 0; z < depth; z++) {
							Cell cell = cells[x][y][z];
							
							// Each test draws a fresh table value against the rates set by
							// applyDisturbances. With the default rates (seed 0, decay 1, grow 0),
							// no new cell is seeded or filled, and dense survives only if a draw
							// exceeds 1.
							cell.seeded = cell.seeded || nextRandom() < cell.seedRate;
							cell.dense = cell.dense && nextRandom() > cell.decayRate;
							cell.filled = cell.filled || nextRandom() < cell.growRate;
							previousCells[x][y][z].filled = cell.filled;
						}
					}
				}
			break;
			case 1:
				for(x = startX; x < endX; x++) {
					for(y = 0; y < height; y++) {
						for(z = 0; z < depth; z++) {
							Cell cell = cells[x][y][z];
							
							// A filled cell becomes dense and loses its seed, then empties. An
							// empty cell fills only if it is still seeded and a nearby cell was
							// filled in the phase 0 copy.
							cell.seeded = cell.seeded && !cell.filled;
							cell.dense = cell.dense || cell.filled;
							cell.filled = !cell.filled ? cell.seeded && hasActiveNeighbor(previousCells, x, y, z) : false;
						}
					}
				}
			break;
			
			case 2:
				for(x = startX; x < endX; x++) {
					for(y = 0; y < height; y++) {
						for(z = 0; z < depth; z++)
							cells[x][y][z].densityValue = sampleDensity(cells, x, y, z);
					}
				}
			break;
			case 3: {
				Vec3 sunDirection = MemoryStack.useVec3();
				volClouds.getSunDirection(sunDirection);
				// Swaps y and z so the vector follows the grid's axis order, in which z indexes
				// the depth layers.
				sunDirection.set(sunDirection.x, sunDirection.z, sunDirection.y); //Swizzle dir vector
				
				for(x=startX; x < endX; x++) {
					for(y=0; y < height; y++) {
						for(z=0; z < depth; z++)
							cells[x][y][z].detailValue = sunLight(cells, x, y, z, sunDirection);
					}
				}
				
				MemoryStack.freeVec3(sunDirection);
			}
			break;
		}
	}
	
	/**
	 * Writes voxels with x varying fastest, then y, then z: density goes to channel 0 and detail
	 * to channel 1 as bytes. The buffer is then handed to the asset manager to refresh the map's
	 * texture.
	 */
	final void uploadTexture(Cell[][][] src, int textureId) {
		int x, y, z;
		
		Map map = maps[textureId];
		TextureByte tb = textureBuffers[textureId];
		byte[] raw = tb.getRaw();
		int nChannels = tb.getNumChannels();
		
		int cell;
		for(cell = z = 0; z < depth; z++) {
			for(y = 0; y < height; y++) {
				for(x = 0; x < width; x++) {
					Cell tmp = src[x][y][z];
					raw[cell] = toByte(tmp.densityValue);
					raw[cell + 1] = toByte(tmp.detailValue);
					cell += nChannels;
				}
			}
		}
		
		volClouds.getSkyX().getAssetManager().textures.read(map.getTexture(), new ITexture[] {tb}, null);
	}
	 
	private static byte toByte(float value) {
		// Example: 0.5 gives 127, and values outside [0, 1] saturate at 0 or 255.
		return (byte)MathFunc.clamp((int)(value * 255), 0, 255);
	}
	
	/**
	 * Counts dense cells over x-1..x+1 and y-1..y+1, wrapping in x and y, and over layers from z-1
	 * up to but not including z+1, clipped to the grid. Example: 9 dense cells out of 18 points
	 * gives 1.15*0.5 = 0.575. From about 87% dense upward the result clamps to 1.
	 */
	private float sampleDensity(Cell[][][] src, int x, int y, int z) {
		int denseCount = 0;
		int pointCount = 0;
		
		int startZ = (z-1) < 0 ? 0 : z-1;
		int endZ = (z+1) >= depth ? (depth) : z+1;
		
		for(int i=x-1; i <= x+1; i++) {
			for(int j=y-1; j <= y+1; j++) {
				for(int k=startZ; k < endZ; k++) {
					final int nx = i < 0 ? i+width : (i >= width ? i-width : i);
					final int ny = j < 0 ? j+height : (j >= height ? j-height : j);
					
					denseCount+= src[nx][ny][k].dense ? 1 : 0;
					pointCount++;
				}
			}
		}
		
		return MathFunc.clamp(1.15f* denseCount / pointCount, 0.0f, 1.0f);
	}
	
	/**
	 * Checks for a filled cell at offsets of 1 and 2 either way along x and y, wrapping at the
	 * edges, and at +1, -1 and -2 along z, where positions outside the depth count as empty.
	 */
	private boolean hasActiveNeighbor(Cell[][][] src, int x, int y, int z) {
		final boolean xp1 = x+1 >= width ? src[0][y][z].filled : src[x+1][y][z].filled;
		final boolean yp1 = y+1 >= height ? src[x][0][z].filled : src[x][y+1][z].filled;
		final boolean zp1 = z+1 >= depth ? false : src[x][y][z+1].filled;
		
		final boolean xm1 = x-1 < 0 ? src[width-1][y][z].filled : src[x-1][y][z].filled;
		final boolean ym1 = y-1 < 0 ? src[x][height-1][z].filled : src[x][y-1][z].filled;
		final boolean zm1 = z-1 < 0 ? false : src[x][y][z-1].filled;
		
		final boolean xp2 = x-2 < 0 ? src[width-2][y][z].filled : src[x-2][y][z].filled;
		final boolean yp2 = y-2 < 0 ? src[x][height-2][z].filled : src[x][y-2][z].filled;
		final boolean zp2 = z-2 < 0 ? false : src[x][y][z-2].filled;
		
		final boolean xm2 = x+2 >= width ? src[1][y][z].filled : src[x+2][y][z].filled;
		final boolean ym2 = y+2 >= height ? src[x][1][z].filled : src[x][y+2][z].filled;
		
		return xp1 || yp1 || zp1 || xm1 || ym1 || zm1 || xp2 || ym2 || zp2 || xm2 || yp2 || ym2;
	}
	
	/**
	 * First resets every cell to inactive rates (seed 0, grow 0, decay 1). When lightningDecay is
	 * false it also clears all flags and values.
	 */
	final void applyDisturbances(Cell[][][] buffer, boolean lightningDecay) {
		int i, j, k;
		boolean reset = !lightningDecay;
		
		for(i=0; i < width; i++) {
			for(j=0; j < height; j++) {
				for(k=0; k < depth; k++) {
					Cell cell = buffer[i][j][k];
					cell.growRate = 0.0f;
					cell.decayRate = 1.0f;
					cell.seedRate = 0.0f;
					
					if(reset) {
						cell.filled = false;
						cell.dense = false;
						cell.seeded = false;
						cell.densityValue = 0.0f;
						cell.detailValue = 0.0f;
					}
				}
			}
		}
		
		for(Disturbance disturbance : disturbances) {
			final int dx = disturbance.centerX - disturbance.rangeX;
			final int dy = disturbance.centerY - disturbance.rangeY;
			final int dz = disturbance.centerZ - disturbance.rangeZ;
			final int fx = disturbance.centerX + disturbance.rangeX;
			final int fy = disturbance.centerY + disturbance.rangeY;
			final int fz = disturbance.centerZ + disturbance.rangeZ;
			
			// Each disturbance covers the box from center-range up to but not including
			// center+range. x and y wrap around the grid; z is used unchanged.
			for(i=dx; i < fx; i++) {
				final int x = i < 0 ? i+width : (i >= width ? i-width : i);
				for(j=dy; j < fy; j++) {
					final int y = j < 0 ? j+height : (j >= height ? j-height : j);
					for(k=dz; k < fz; k++) {
						final int z = k;
						float percent;
						
						//Apply linear and ellipsoidial interpolation
						if(i != disturbance.centerX || j != disturbance.centerY || k != disturbance.centerZ) {
							LocalMemory toTest = LocalMemory.get();
							Vec3 pt = toTest.vec_1;
							Vec3 ellipsePt = toTest.vec_2;
							pt.set(i-disturbance.centerX, j-disturbance.centerY, k-disturbance.centerZ);
							ellipsePt.normalize(pt);
							ellipsePt.multiply(ellipsePt);
							// percent is the offset's length scaled by the ellipsoid radii. With
							// equal scales s it reduces to length/sqrt(s), so s 16 and length 2
							// give 0.5. The center itself gets 0.
							percent = pt.magnitude() * MathFunc.sqrt(ellipsePt.x / disturbance.scaleX
									+ ellipsePt.y / disturbance.scaleY + ellipsePt.z / disturbance.scaleZ);
							percent = MathFunc.clamp(percent, 0.0f, 1.0f);
						}
						else
							percent = 0.0f;
						
						// Cells inside the ellipsoid get active rates. On a full reset each starts
						// dense with probability 1-percent, so density thins toward the rim.
						if(percent < 1.0f) {
							Cell cell = buffer[x][y][z];
							cell.seedRate = 0.005f;
							cell.decayRate = 0.05f;
							cell.growRate = 0.01f;
							if(reset)
								cell.dense = MathFunc.random().nextFloat() > percent;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Marches from the cell, moving by sunDirection scaled by -1 each step. It stops after 8
	 * steps, on leaving the depth range or once light is used up, and wraps x and y. Each step
	 * removes density*0.15 weighted 1, 0.875 and so on down to 0.125. Eight steps through full
	 * density remove 0.15*4.5 = 0.675, leaving 0.325.
	 */
	private float sunLight(Cell[][][] src, int x, int y, int z, Vec3 sunDirection) {
		Vec3 marchPoint = LocalMemory.get().vec_1;
		float light = 1.0f;
		
		marchPoint.set(x, y, z);
		int marchIt = 0;
		while((int)marchPoint.z < depth && (int)marchPoint.z >= 0 && !(light <= 0) && marchIt < 8) {
			final int tX = (int)marchPoint.x;
			final int tY = (int)marchPoint.y;
			final int tX2 = tX < 0 ? tX+width : (tX >= width ? tX-width : tX);
			final int tY2 = tY < 0 ? tY+height : (tY >= height ? tY-height : tY);
			light-= src[tX2][tY2][(int)marchPoint.z].densityValue * 0.15f * (1.0f - (float)marchIt / 8.0f);
			marchPoint.addScale(marchPoint, sunDirection, -1.0f);
			
			marchIt++;
		}
		
		return MathFunc.clamp(light, 0.0f, 1.0f);
	}
}
