/*
 * Builds a 4x5 Android color matrix step by step and turns it into a ColorMatrixColorFilter. The
 * public matrix starts as the identity, and each adjustment method builds its own 4x5 matrix and
 * passes it to concat, which composes it onto the current one. A new step is applied to colors
 * after all earlier steps, so the order of calls decides the result. reset puts the identity back,
 * and createFilter wraps whatever matrix is current. getBinarizedArray and createGrayscaleFilter
 * build their matrices on their own and leave the shared matrix unchanged.
 */
package com.brivetia.skanapp;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorFilterHelper {
    
    /**
     * Rows give the R, G, B and A outputs; the four columns weight the R, G, B and A inputs, and
     * the fifth column is an added offset.
     */
    private static float [] identityMatrix = new float [] {
        1, 0, 0, 0, 0,
        0, 1, 0, 0, 0,
        0, 0, 1, 0, 0,
        0, 0, 0, 1, 0
    };

    
    public float [] matrix = new float [] {
    	identityMatrix [0], identityMatrix [1], identityMatrix [2], identityMatrix [3], identityMatrix [4],
    	identityMatrix [5], identityMatrix [6], identityMatrix [7], identityMatrix [8], identityMatrix [9],
    	identityMatrix [10], identityMatrix [11], identityMatrix [12], identityMatrix [13], identityMatrix [14],
    	identityMatrix [15], identityMatrix [16], identityMatrix [17], identityMatrix [18], identityMatrix [19],
    };

	    
    /**
     * Each mask's low four bits pick which input channels (bit 1 red, 2 green, 4 blue, 8 alpha)
     * are averaged into that output. For example, redMask 0x7 sets three bits, so rval becomes 1/3
     * and output red is (R+G+B)/3. A mask with none of those bits set gives a zero row, so that
     * output is always 0.
     */
    public float [] channelMatrix (int redMask, int greenMask, int blueMask, int alphaMask) {

		int rb1 = (redMask & 0x1);
		int rb2 = (redMask & 0x2);
		int rb3 = (redMask & 0x4);
		int rb4 = (redMask & 0x8);
		float rval = (rb1 == 0x1? 1 : 0) + (rb2 == 0x2? 1 : 0) + (rb3 == 0x4? 1 : 0) + (rb4 == 0x8? 1 : 0);

		int gb1 = (greenMask & 0x1);
		int gb2 = (greenMask & 0x2);
		int gb3 = (greenMask & 0x4);
		int gb4 = (greenMask & 0x8);
		float gval = (gb1 == 0x1? 1 : 0) + (gb2 == 0x2? 1 : 0) + (gb3 == 0x4? 1 : 0) + (gb4 == 0x8? 1 : 0);
    	
		int bb1 = (blueMask & 0x1);
		int bb2 = (blueMask & 0x2);
		int bb3 = (blueMask & 0x4);
		int bb4 = (blueMask & 0x8);
		float bval = (bb1 == 0x1? 1 : 0) + (bb2 == 0x2? 1 : 0) + (bb3 == 0x4? 1 : 0) + (bb4 == 0x8? 1 : 0);
		
		// Turns each count of set bits into the weight 1/count; a count of zero stays 0, so there
		// is no division by zero.
		rval = rval > 0? 1.0f / rval : rval;
		gval = gval > 0? 1.0f / gval : gval;
		bval = bval > 0? 1.0f / bval : bval;
		
		int ab1 = (alphaMask & 0x1);
		int ab2 = (alphaMask & 0x2);
		int ab3 = (alphaMask & 0x4);
		int ab4 = (alphaMask & 0x8);
		float aval = (ab1 == 0x1? 1 : 0) + (ab2 == 0x2? 1 : 0) + (ab3 == 0x4? 1 : 0) + (ab4 == 0x8? 1 : 0);		
		aval = aval > 0? 1.0f / aval : aval;
		
		float colorMatrix [] = 
				new float [] { 		
					rb1 == 0x1? rval : 0, rb2 == 0x2? rval : 0, rb3 == 0x4? rval : 0, rb4 == 0x8? rval : 0, 0,
					gb1 == 0x1? gval : 0, gb2 == 0x2? gval : 0, gb3 == 0x4? gval : 0, gb4 == 0x8? gval : 0, 0,
					bb1 == 0x1? bval : 0, bb2 == 0x2? bval : 0, bb3 == 0x4? bval : 0, bb4 == 0x8? bval : 0, 0,
					ab1 == 0x1? aval : 0, ab2 == 0x2? aval : 0, ab3 == 0x4? aval : 0, ab4 == 0x8? aval : 0, 0
				};


		// Besides returning the array, this also composes the channel mix into the shared matrix.
		concat (colorMatrix);
		
    	return colorMatrix;
    }

    
    // Multiplies the given 4x5 color matrix with the current one and stores the result
    public void concat(float[] concatMatrix) {
        // A fresh array is filled and swapped in at the end, because reading matrix while
        // overwriting it would corrupt later terms.
        float[] concatResult = new float[20];
        int i, y;
        int y4 = 0;
        for (y = 0; y < 4; y++, y4 += 5) {
            for (i = 0; i < 5; i++) {
                // Row y of the new step times column i of the current matrix, which applies the
                // current matrix first and the new step after it; the new step's offset is added
                // only in column 4.
                concatResult[i + y4] =
                    concatMatrix[y4] * matrix[i] +
                    concatMatrix[y4 + 1] * matrix[i + 5] +
                    concatMatrix[y4 + 2] * matrix[i + 10] +
                    concatMatrix[y4 + 3] * matrix[i + 15] +
                    // bias
                    (i == 4 ? concatMatrix[y4 + 4] : 0);
            }
        }
        matrix = concatResult;
	}

    
    public void reset() {
        matrix = identityMatrix;
	}


    /**
     * With contrast 50, c is 1.5 and o is -64: a value of 128 stays 128 and 200 becomes 236.
     * Values keep pivoting on 128 for any input.
     */
    public void setContrast (float contrast) {
        float c = (contrast / 100) + 1;
        float o = 128 * (1 - c);
        float [] contrastMatrix = 
                new float [] {
            		c, 0, 0, 0, o,
                    0, c, 0, 0, o,
                    0, 0, c, 0, o,
                    0, 0, 0, 1, 0 };
        concat (contrastMatrix);
    }

    
    public void setScale (float x, float y, float z) {
        float scaleMatrix [] = 
                new float [] {
	            	x, 0, 0, 0, 0,
	                0, y, 0, 0, 0,
	                0, 0, z, 0, 0,
	                0, 0, 0, 1, 0 };
        concat (scaleMatrix);
    }

    
    public void setTranslate (float x, float y, float z) {
        float translateMatrix [] = {
        	1, 0, 0, 0, x,
            0, 1, 0, 0, y,
            0, 0, 1, 0, z,
            0, 0, 0, 1, 0 };
        concat (translateMatrix);
    }
    

	public void setAlpha (int alpha) {
		float alphaMatrix[] = new float[]{
			1, 0, 0, 0, 0,
			0, 1, 0, 0, 0,
			0, 0, 1, 0, 0,
			0, 0, 0, alpha, 0,
		};
        concat (alphaMatrix);
	}


    public void setChannelScale (float r, float g, float b) {
        float scaleMatrix[] = new float[]{
            r, 0, 0, 0, 0,
            0, g, 0, 0, 0,
            0, 0, b, 0, 0,
            0, 0, 0, 1, 0,
        };
        concat (scaleMatrix);
    }


    public void setThreshold (float threshold, float sensitivity, float intensity) {

        float r = 1;
        float r2 = r * sensitivity;
        float denom = sensitivity - 1;
        float rv;
        rv = (255 + r2) / sensitivity * denom - r2;

		while (rv > 1)
        {
            r++;
            r2 = r * sensitivity;
            rv = (255 + r2) / sensitivity * denom - r2;

            if (!(rv > 1))
                break;
        }

        float scaleMatrix[] = new float[]{
            0, 0, 0, 0, 0,
            0, 255, 0, 1, -32640,
            0, 0, 0, 0, 0,
            0, 0, 0, 1, 0,
        };
        concat (scaleMatrix);       
    }


	public void setHighContrast (float contrast) {
        // Each color output is 255*channel + A - 32640. With A = 255 that is 255*(channel - 127),
        // so 128 or more saturates to white and 127 or less goes to black once the filter clamps
        // to 0..255.
        float highContrastMatrix[] = new float[]{
            255, 0, 0, 1, -32640,
            0, 255, 0, 1, -32640,
            0, 0, 255, 1, -32640,
            0, 0, 0, 1, 0,
        };
                
        concat (highContrastMatrix);  
	}
    

	public void setLevels (float rlr, float rlg, float rlb) {
		// Works like the high-contrast matrix, but each channel uses its own offset. With A = 255
		// the output is 255*(channel + 1 - level), so the cutoff for a channel sits at its level.
		float rgbLevelsMatrix[] = new float[]{
			255, 0, 0, 1, (-1 * 255) * rlr,
			0, 255, 0, 1, (-1 * 255) * rlg,
			0, 0, 255, 1, (-1 * 255) * rlb,
			0, 0, 0, 1, 0,
		};
        concat (rgbLevelsMatrix);
	}


    public float[] getBinarizedArray () {
    	
    	ColorMatrix colorMatrix = new ColorMatrix();
		// Desaturates first, so all three channels carry the same gray value before the threshold
		// is applied.
		colorMatrix.setSaturation(0);
			
		 // Threshold
		 ColorMatrix cmB = new ColorMatrix (
				new float[] {
					255, 0, 0, 1, -32640,
					0, 255, 0, 1, -32640,
					0, 0, 255, 1, -32640,
					0, 0, 0, 1, 0,
				});
		
		// postConcat makes the threshold act on the gray output, not on the original colors.
		colorMatrix.postConcat(cmB);
				
		return colorMatrix.getArray();
    }
    
    
    public ColorMatrixColorFilter createGrayscaleFilter () {
    	ColorMatrix colorMatrix = new ColorMatrix();
    	colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter (colorMatrix.getArray());
        
        return filter;
    }
        
    
    public ColorMatrixColorFilter createFilter () {
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter (matrix);
        
        return filter;
    }
    

}
