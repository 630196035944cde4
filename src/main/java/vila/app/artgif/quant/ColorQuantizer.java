package vila.app.artgif.quant;

class ColorQuantizer {
	
	  protected int network[][];				   // the network itself
	  protected byte[] pixels;
	  protected int[] indexTable = new int[256];			   // for network lookup

	  protected int pixelLength;
	  protected int sampleFactor;
	  
	  protected int[] bias = new int[256];	               // bias and freq arrays for learning
	  protected int[] freq = new int[256];
	  protected int radiusDecay;
	  
	  
	  protected int radPower[]=new int[32]; 

	  
	  public ColorQuantizer(byte[] pixels, int pixelLength, int sampleFactor)
	  {
		  this.pixels = pixels;
		  this.pixelLength = pixelLength;
		  this.sampleFactor = sampleFactor;

		// Initialise the network evenly along the grey axis and set parameters
  		network=new int[256][];
	    for (int i=0; i<256; i++) {
	    	network[i] = new int[4];
	    	
	    	int[] n = this.network[i];
	    	// Components are kept at 16 times byte scale during learning, spread evenly from grey
	    	// 0 to 4080; for example, i = 255 gives 4080, which is 0xFF0.
	    	int temp = (i << 12) / 256; // 0.. 0xFF0
	    	n[0] = n[1] = n[2] = temp;
	    	// Every neuron starts with the same frequency and no bias, so none is favoured on the
	    	// first samples.
	    	freq[i] = 256; // 1/256
	    	bias[i] = 0;
	    }
  	  }
	  
	  

	  // Search for the colour index closest to (b,g,r), walking outwards from the g index
	  public int findNearest(int b, int g, int r)
	  {
		  // Requires buildIndex to have run, so the network is sorted on component 1 and
		  // indexTable is filled. No colour is further than 3 * 255 = 765, so 1000 always lets the
		  // first neuron win and bestpos is never returned as -1.
		  int bestpos = -1;
		  int bestd = 1000; // biggest possible dist is 256*3

		  int i = indexTable[g]; // index on g
		  int j = i - 1; // start at the same point

		  int[] p;
		  int dist;

		  while ((i < 256) || (j >= 0)) {
			  if (i < 256) {
				  p = network[i];
				  dist = p[1] - g; // inx key difference

				  // The network is sorted on component 1, so once that difference alone reaches
				  // bestd, every later entry in this direction is further away.
				  if (dist >= bestd)
				    i = 256; // stop iterating
				  else {
				    i++;
				    if (dist < 0)
				      dist = -dist; // inx key
				    int a = p[0] - b;
				    if (a < 0)
				      a = -a;
				    dist += a;
				    if (dist < bestd) {
				      a = p[2] - r;
				      if (a < 0)
				        a = -a;
				      dist += a;
				      if (dist < bestd) {
				        bestd = dist;
				        // Returns the colour number recorded by unbiasNetwork, not the sorted
				        // position, so it indexes the getColormap output.
				        bestpos = p[3];
				      }
				    }
			     }
			}

			if (j >= 0) {
				p = network[j];
				dist = g - p[1]; // inx key - reverse dif
				if (dist >= bestd) 
					j = -1; // stop iterating
				else {
					j--;
					if (dist < 0)
				      	dist = -dist;
					int a = p[0] - b;
					if (a < 0)
				      	a = -a;
					dist += a;
					if (dist < bestd) {
						a = p[2] - r;
						if (a < 0)
				        	a = -a;
						dist += a;
						if (dist < bestd) {
				        	bestd = dist;
				        	bestpos = p[3];
				     }
				  }
				}
		  	}
		  

		}
		return (bestpos);
	}
	
	

  //  Move adjacent neurons by precomputed alpha*(1-((i-j)^2/[r]^2)) in radPower[|i-j|]
  protected void alterNeighbours(int radius, int i, int b, int g, int r)
  {
    // Bounds are clamped to -1 and 256 so that the strict tests j < hi and k > lo keep j and k
    // inside 0..255.
    int lo = i - radius;
    if (lo < -1) lo = -1;
    int hi = i + radius;
    if (hi > 256) hi = 256;

    int j = i + 1;
    int k = i - 1;
    // m is the distance from i, so radPower[m] weakens as neighbours get further from the winner.
    int m = 1;

    int p[];
    
    int a;
    
    while ((j < hi) || (k > lo)) {
      a = radPower[m++];
      if (j < hi) {
        p = network[j++];
        try {
	  	  // radPower is at most alpha * 256, which is 1024 * 256 = 2^18 at the start, so the move
	  	  // is at most the full difference.
	  	  p[0] -= (a * (p[0] - b)) / 262144; // alpha * 2^18 normalized
          p[1] -= (a * (p[1] - g)) / 262144;
          p[2] -= (a * (p[2] - r)) / 262144;
        } catch (Exception e) {}
      }
      if (k > lo) {
        p = network[k--];
        try {
     	    p[0] -= (a * (p[0] - b)) / 262144;
          p[1] -= (a * (p[1] - g)) / 262144;
          p[2] -= (a * (p[2] - r)) / 262144;
        } catch (Exception e) {}
      }
    }
  }
  
  
  // Return the updated colormap in a byte array
  public byte[] getColormap()
  {
	byte[] colorMap = new byte[256 * 3];

	int[] index = new int[256];
	// Inverts the sort permutation so that output slot n holds colour number n, matching what
	// findNearest returns.
	for (int i = 0; i < 256; i++)
	  index[network[i][3]] = i;

	int k = 0;
	for (int i = 0; i < 256; i++) {
	  int j = index[i];
	  colorMap[k++] = (byte) (network[j][0]);
	  colorMap[k++] = (byte) (network[j][1]);
	  colorMap[k++] = (byte) (network[j][2]);
	}

	return colorMap;
	}
  
  // Search for biased BGR values

  protected int findWinner(int b, int g, int r)
  {
    int i, dist, a, biasdist, betfreq; int bestpos, bestd, bestbiaspos, bestbiasdist;

    bestd = Integer.MAX_VALUE;
    bestpos = -1;
    bestbiasdist = Integer.MAX_VALUE;
    bestbiaspos = -1;

	
    // This scans every neuron on each call; it has no index to use because the network is unsorted
    // during learning.
    for (i = 0; i < 256; i++) {
		int[] n = this.network[i];
		a = n[0] - b;
     	a = (a < 0) ? -a : a;
      	dist = a;
      	a = n[1] - g;
      	a = (a < 0) ? -a : a;
      	dist += a;
	  	a = n[2] - r;
	  	a = (a < 0) ? -a : a;
	  	dist += a;

      
      if (dist < bestd) {
	    	bestd = dist;
	    	bestpos = i;
	  }

      // bias >> 12 is subtracted, so neurons that rarely win look closer and get pulled into use.
      biasdist = dist - (this.bias[i] >> (12));
      if (biasdist < bestbiasdist) { // find best
		bestbiaspos = i;
		bestbiasdist = biasdist;
      }
      // Each frequency decays by 1/1024, and the decayed amount is added back to the bias.
      betfreq = (freq[i] >> 10);
      this.freq[i] -= betfreq;
      this.bias[i] = (this.bias[i]) + (betfreq << 10);
    }
    // The plainly closest neuron (bestpos), not the biased winner, gains frequency and loses bias.
    // bestpos is always set, because every distance is below Integer.MAX_VALUE.
    this.freq[bestpos] += 64;
    this.bias[bestpos] -= 65536;
    	
    return (bestbiaspos); // index of the best biased neuron
  }
  
  
  // Insertion sort of network and building of netindex[0..255] (to do after unbias)
  public void buildIndex()
  {
	  int i, j, smallpos, smallval, previouscol, startpos;
  
	  previouscol = 0;
	  startpos = 0;
	  // This selection pass moves the row with the smallest component 1 into slot i. The contents
	  // are swapped, including [3], so colour numbers travel with their colours.
	  for (i=0; i<256; i++) {
	    smallpos = i;
	    smallval = (this.network[i])[1];			// index on g
	    // find smallest in i..255  
	    for (j=i+1; j<256; j++) 
	      if (((this.network[j])[1]) < smallval) {
			smallpos = j;
				smallval = ((this.network[j])[1]);	// index on g
			  }
	    int[] p = this.network[i];
	   	 int[] q = this.network[smallpos];
	    
	    // swap p (i) and q (smallest j)
	    if (i != smallpos) {
	      j = q[0];   q[0] = p[0];   p[0] = j;
	      j = q[1];   q[1] = p[1];   p[1] = j;
	      j = q[2];   q[2] = p[2];   p[2] = j;
	      j = q[3];   q[3] = p[3];   p[3] = j;
	    }
	    // smallval entry is now in position i
	    if (smallval != previouscol) {
	      // A component-1 value points at the middle of its run. For example, a run at 10..13 with
	      // the next run starting at 14 gives (10 + 14) >> 1 = 12.
	      this.indexTable[previouscol] = (startpos+i) >> 1;

	      
	      for (j=previouscol+1; j< smallval; j++){
			// Values between runs point at the start of the next run, where the outward search
			// begins.
			this.indexTable[j] = i;
		  }		  	
	      previouscol = smallval;
	      startpos = i;
	    }
	  }
	 // The last run's midpoint uses 255 as its end, and any higher values point at 255.
	 this.indexTable[(previouscol)] = (startpos+255) >> 1;
	 for (j=previouscol+1; j<256; j++){
		 this.indexTable[j] = 255;
	  }
  }
  
  
  // Move neuron given (delta/beta) fraction towards (b,g,r)
  protected void alterSingle(int beta, int i, int b, int g, int r)
  {
    int[] n = this.network[i];						// alter hit neurons
    // beta is scaled by 2^10. For example, n = 1600, b = 800 and beta = 512 gives 1600 - 400 =
    // 1200.
    n[0] -= (beta * (n[0] - b)) / 1024;	// alpha * 2^10 normalized
    n[1] -= (beta * (n[1] - g)) / 1024;
    n[2] -= (beta * (n[2] - r)) / 1024;
  }
  
  
  // Main Learning Loop
  public void learn()
  {
    int i, j, b, g, r;
    int radius, rad, alpha, step, delta, samplePixels;
    byte[] p;
    int pix, lim;

    // Small inputs are sampled in full, one pixel after another (step 3 below).
    if (this.pixelLength < 1509) this.sampleFactor = 1;
    // For example, sampleFactor 10 gives 33, so alpha shrinks by 1/33 at each decay step.
    this.radiusDecay = 30 + (this.sampleFactor - 1) / 3;
    p = this.pixels;
    pix = 0;

    lim = this.pixelLength;
	  // Three bytes make one pixel. If pixelLength is below 3, this is 0 and learning does
	  // nothing.
	  samplePixels = this.pixelLength / (3 * this.sampleFactor);
      // delta is set so that alpha and radius decay about 100 times over the run.
      delta = samplePixels / 100;
      alpha = 1024;  // initial learning rate, scaled by 2^10
      radius = 2048; // initial radius 32, scaled by 2^6
    
    // 2048 >> 6 = 32, which matches the length of radPower.
    rad = radius >> 6;
    for (i=0; i<rad; i++) {
    	
      // radPower[0] = 1024 * 256 = 262144, falling towards the edge of the radius.
      radPower[i] = alpha * (((rad*rad - i*i)*256)/(rad*rad));
    }

    // The stride is three times a count that does not divide pixelLength, so wrapping around keeps
    // landing on different pixels spread across the image.
    if (this.pixelLength < 1509) step = 3;
    else if ((this.pixelLength % 499) != 0) step = 3 * 499;
    else if ((this.pixelLength % 491) != 0) step = 3 * 491;
    else if ((this.pixelLength % 487) != 0) step = 3 * 487;
    else step = 3 * 503;

    i = 0;
    while (i < samplePixels) {
	  // Inputs are shifted by 4 to match the network's 16-times scale.
	  b = (p[pix+0] & 0xff) << 4;
      g = (p[pix+1] & 0xff) << 4;
      r = (p[pix+2] & 0xff) << 4;
      j = findWinner(b, g, r);

      alterSingle(alpha, j, b, g, r);
      if (rad != 0) alterNeighbours(rad, j, b, g, r);	// alter neighbours

      pix += step;
      if (pix >= lim) pix -= this.pixelLength;

      i++;
      // Avoids modulo by zero when fewer than 100 pixels are sampled.
      if (delta == 0) delta = 1;
      if (i%delta == 0) {
	    alpha -= alpha / radiusDecay;
	    radius -= radius / 30;
	    rad = radius >> 6;
	    // A radius of 1 or less turns neighbour updates off.
	    if (rad <= 1) rad = 0;
	    for (j=0; j<rad; j++){
	    	 radPower[j] = alpha * (((rad*rad - j*j)*256)/(rad*rad));
	      
	    }
      }
    }
  }
 
  public byte[] quantize()
  {
	  // The order matters. unbiasNetwork brings values back to bytes and records colour numbers.
	  // buildIndex sorts and needs those numbers. getColormap needs both.
	  learn();  
      
      unbiasNetwork();

      // Fill index array
      buildIndex();

      // Save colormap
      return(getColormap());
  }
  
  // Unbias network to give byte values 0..255 and record position i to prepare for sort 
  public void unbiasNetwork()
  {
    int i, j;
    for (i=0; i<256; i++) {
      for (j=0; j<3; j++) {
		// Undoes the 16-times learning scale; for example, 4080 >> 4 = 255.
		network[i][j] >>= 4;
      }
      // This is set before the sort so each row keeps its original colour number.
      network[i][3] = i;			       // record colour no
    }
  }
  
}
