/*
 * Fuses per-tracker boxes with a particle filter of numY geometry particles, each holding, per
 * tracker, numZ gamma-sampled sub-particles with weights. The constructor reads
 * FHMMEnsembler.properties and a video size file, then opens a result file; callers set each
 * tracker's box, call ensemble once per frame, read boxes with getResult and finish with
 * endTracking. ensemble resamples and perturbs particles, scores them against every tracker box by
 * center distance and overlap, and writes the heaviest as res. Per-tracker failure counts then
 * decide in getResult whether a tracker gets res or its own box.
 */
package tracking.trackerEnsemble.impl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import cc.mallet.util.Randoms;

import tracking.trackerEnsemble.exception.ConfigNotFoundException;

public class FactorialHMMEnsembler extends AbstractTrackerEnsembler {

  private final String OUTPUT_PATH_NAME;

  private final String VIDEO_STATS_NAME;

  private final double NORMAL_HEIGHT;

  private final double NORMAL_WIDTH;

  /**
   * Video width divided by normal_width, e.g. 640 over 320 gives 2.0; pixel boxes are divided by
   * the scales to enter the normal frame the particles use.
   */
  private final double scaleWidth;

  private final double scaleHeight;

  private final int numY;

  private final int numZ;

  private final double a;

  private final double b;

  private final double alpha;

  /**
   * Weights of the numZ sub-particles for each tracker and particle, starting at 1/numZ; ensemble
   * normalizes each [tracker][particle] row to sum to 1.
   */
  private final double[][][] confTracker;

  /**
   * Sampled sub-particle values per tracker and particle, starting at 1.0, that seed the next
   * frame's gamma draws.
   */
  private final double[][][] particleTracker;

  /**
   * One geometry per particle in the corner2geom layout; the first ensemble fills only row 0 and
   * copies it to every particle.
   */
  private final double[][] param;

  /**
   * Normalized particle weights from the last frame, used to resample parents at the start of the
   * next.
   */
  private final double[] conf;

  private final double[] affsig;

  private final int[] failedCounter;

  /**
   * Frames since each tracker was last reset in getResult; starting at lowReliabilityPeriod means
   * no tracker starts out replaced by res.
   */
  private final int[] failedSince;

  private final double confThres;

  private final int pruneNum;

  private final int lowReliabilityPeriod;

  /**
   * Null when the output file could not be opened or after endTracking; writing is then skipped.
   */
  private BufferedWriter writer;

  private int currentFrame;

  private BoundingBox initBB;

  private final Randoms rand;

  private double w;

  private double h;

  /**
   * Only a missing or unreadable file is turned into ConfigNotFoundException. A missing key fails
   * with a runtime exception from parsing.
   */
  public FactorialHMMEnsembler(int trackerNum, String videoName) throws ConfigNotFoundException {
    super(trackerNum);
    Properties prop = new Properties();
    InputStream input = null;
    String[] affsigValues;
    try {
      input = this.getClass().getClassLoader().getResourceAsStream("FHMMEnsembler.properties");
      if (input == null) {
        throw new ConfigNotFoundException("Cannot find FHMMEnsembler.properties");
      }
      prop.load(input);
      this.OUTPUT_PATH_NAME = prop.getProperty("output_path_name");
      this.VIDEO_STATS_NAME = prop.getProperty("video_stats_name");
      this.NORMAL_HEIGHT = Double.parseDouble(prop.getProperty("normal_height"));
      this.NORMAL_WIDTH = Double.parseDouble(prop.getProperty("normal_width"));
      this.numY = Integer.parseInt(prop.getProperty("Y"));
      this.numZ = Integer.parseInt(prop.getProperty("Z"));
      this.a = Double.parseDouble(prop.getProperty("a"));
      this.b = Double.parseDouble(prop.getProperty("b"));
      this.alpha = Double.parseDouble(prop.getProperty("alpha"));
      this.confThres = Double.parseDouble(prop.getProperty("confThres"));
      this.pruneNum = Integer.parseInt(prop.getProperty("pruneNum"));
      this.lowReliabilityPeriod = Integer.parseInt(prop.getProperty("lowReliabilityPeriod"));
      // affsig needs at least four comma-separated numbers, the noise scales for the four geometry
      // entries.
      affsigValues = prop.get("affsig").toString().split(",");
      this.affsig = new double[4];
      for (int i = 0; i < 4; i++) {
        affsig[i] = Double.parseDouble(affsigValues[i]);
      }
    } catch (IOException ex) {
      throw new ConfigNotFoundException("Cannot find FHMMEnsembler.properties");
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {}
      }
    }
    this.confTracker = new double[trackerNum][numY][numZ];
    this.particleTracker = new double[trackerNum][numY][numZ];
    for (int i = 0; i < trackerNum; i++) {
      for (int j = 0; j < numY; j++) {
        for (int k = 0; k < numZ; k++) {
          confTracker[i][j][k] = 1.0 / numZ;
          particleTracker[i][j][k] = 1.0;
        }
      }
    }
    // Only the part before the first underscore names the size and output files, so 'car_2' reads
    // and writes 'car.txt'.
    videoName = videoName.split("_")[0];
    File statsFile = new File(this.VIDEO_STATS_NAME + videoName + ".txt");
    try (BufferedReader reader = new BufferedReader(new FileReader(statsFile))) {
      // The size file's first line must hold height then width as integers, separated by one
      // space.
      String[] s = reader.readLine().split(" ");
      double height = Integer.parseInt(s[0]);
      double width = Integer.parseInt(s[1]);
      this.scaleWidth = width / this.NORMAL_WIDTH;
      this.scaleHeight = height / this.NORMAL_HEIGHT;
    } catch (FileNotFoundException ex) {
      throw new ConfigNotFoundException("Cannot find " + statsFile);
    } catch (IOException ex) {
      throw new ConfigNotFoundException("Cannot find " + statsFile);
    }
    this.currentFrame = 0;
    this.conf = new double[numY];
    this.param = new double[numY][4];
    this.failedCounter = new int[trackerNum];
    this.failedSince = new int[trackerNum];
    for (int i = 0; i < trackerNum; i++) {
      failedSince[i] = this.lowReliabilityPeriod;
    }
    this.rand = new Randoms();
    try {
      // A failure here only logs a warning; ensemble still runs but writes nothing.
      File f = new File(this.OUTPUT_PATH_NAME + videoName + ".txt");
      f.createNewFile();
      this.writer = new BufferedWriter(new FileWriter(f));
    } catch (IOException ex) {
      this.writer = null;
      Logger.getLogger(FactorialHMMEnsembler.class.getName()).log(Level.WARNING, null, ex);
    }
  }

  @Override
  public void ensemble() {
    int[] idx = null;
    double tempX, tempY, tempW, tempH;
    double[][] oldParam;
    double[][][] oldConfTracker;
    double[][][] oldParticleTracker;
    double[] CPEs;
    double[] ORs;
    int[] idxZ;
    double cumconf, sum, particle, temp, trackerConf, totalConf, bestConf;
    int bestConfId;
    // First frame: every particle starts from the average of all tracker boxes, because row 0 of
    // param holds it and idx is all zeros.
    if (this.currentFrame == 0) {
      tempX = 0;
      tempY = 0;
      tempW = 0;
      tempH = 0;
      for (int i = 0; i < trackerNum; i++) {
        tempX += bbs.get(i).getCenterX();
        tempY += bbs.get(i).getCenterY();
        tempW += bbs.get(i).getWidth();
        tempH += bbs.get(i).getHeight();
      }
      initBB = new BoundingBox(tempX / trackerNum, tempY / trackerNum, tempW / trackerNum, tempH
          / trackerNum);
      this.w = initBB.getWidth() / this.scaleWidth;
      this.h = initBB.getHeight() / this.scaleHeight;
      idx = new int[numY];
      Arrays.fill(idx, 0);
      param[0] = Helper.corner2geom(initBB, scaleWidth, scaleHeight);
    } else {
      idx = Helper.resample(conf, numY);
    }

    // Snapshots are needed because rows are overwritten in place while later particles still read
    // their parents through idx.
    oldParam = Helper.clone2dim(param);
    oldConfTracker = Helper.clone3dim(confTracker);
    oldParticleTracker = Helper.clone3dim(particleTracker);
    for (int i = 0; i < numY; i++) {
      // Each particle copies its parent's geometry and adds Gaussian noise scaled per entry by
      // affsig.
      this.param[i][0] = oldParam[idx[i]][0] + rand.nextGaussian() * affsig[0];
      this.param[i][1] = oldParam[idx[i]][1] + rand.nextGaussian() * affsig[1];
      this.param[i][2] = oldParam[idx[i]][2] + rand.nextGaussian() * affsig[2];
      this.param[i][3] = oldParam[idx[i]][3] + rand.nextGaussian() * affsig[3];
      CPEs = new double[trackerNum];
      ORs = new double[trackerNum];
      // The particle's weight is the product over trackers of their unnormalized sub-particle
      // sums.
      cumconf = 1.0;
      for (int j = 0; j < trackerNum; j++) {
        CPEs[j] =
                this.alpha
                * Helper.calcCPE(this.param[i],
                    Helper.corner2geom(bbs.get(j), scaleWidth, scaleHeight), this.w, this.h);
        ORs[j] =
            Helper.calcOR(this.param[i],
                Helper.corner2geom(bbs.get(j), scaleWidth, scaleHeight));
        // Sub-particles are resampled from the parent particle's row for this tracker.
        idxZ = Helper.resample(oldConfTracker[j][idx[i]], numZ);
        sum = 0;
        for (int k = 0; k < numZ; k++) {
          particle = oldParticleTracker[j][idx[i]][idxZ[k]];
          temp = rand.nextGamma(particle / b, b);
          // The floor keeps 1 - exp(-temp) from being zero, which would make the weight 0/0.
          if (temp < 1e-10) {
            temp = 1e-10;
          }
          this.particleTracker[j][i][k] = temp;
          // Weight shrinks as the scaled center distance grows or the overlap drops, each term
          // multiplied by temp.
          this.confTracker[j][i][k] =
              Math.exp(-0.5 * CPEs[j] * CPEs[j] * temp - temp * (1 - ORs[j]) - temp * this.a)
              * temp * temp / (1 - Math.exp(-temp));
          sum += this.confTracker[j][i][k];
        }
        cumconf = cumconf * sum;
        for (int k = 0; k < numZ; k++) {
          this.confTracker[j][i][k] = this.confTracker[j][i][k] / sum;
        }
      }
      conf[i] = cumconf;
    }

    totalConf = 0;
    for (int i = 0; i < numY; i++) {
      totalConf += conf[i];
    }
    // If every particle weighed 0, conf stays all zero, particle 0 wins below, and next frame's
    // resample sends every draw to the last index, the only sum forced to 1.
    if (totalConf == 0.0) {
      totalConf = 1e-10;
    }
    for (int i = 0; i < numY; i++) {
      conf[i] /= totalConf;
    }

    bestConf = -1;
    bestConfId = 0;
    for (int i = 0; i < numY; i++) {
      if (conf[i] > bestConf) {
        bestConf = conf[i];
        bestConfId = i;
      }
    }
    res = Helper.geom2corner(param[bestConfId], scaleWidth, scaleHeight);
    // The chosen box's size in normal units carries into the next frame's center-distance scaling.
    this.w = res.getWidth() / scaleWidth;
    this.h = res.getHeight() / scaleHeight;
    // Only the center is clamped, to between 0 and the video size given by normal size times
    // scale.
    if (res.getCenterX() < 0) {
      res.setCenterX(0.0);
    }
    if (res.getCenterY() < 0) {
      res.setCenterY(0.0);
    }
    if (res.getCenterY() > NORMAL_HEIGHT * scaleHeight) {
      res.setCenterY(NORMAL_HEIGHT * scaleHeight);
    }
    if (res.getCenterX() > NORMAL_WIDTH * scaleWidth) {
      res.setCenterX(NORMAL_WIDTH * scaleWidth);
    }
    if (this.writer != null) {
      try {
        this.writer.write(res.toString());
        this.writer.write("\n");
      } catch (IOException ex) {
        Logger.getLogger(FactorialHMMEnsembler.class.getName()).log(Level.WARNING, null, ex);
      }
    }

    // A tracker's score is its weighted sub-particle value averaged over particles; below
    // confThres^trackerNum, e.g. 0.5^3 = 0.125 for three trackers, the frame counts as failed,
    // otherwise the streak resets.
    for (int i = 0; i < this.trackerNum; i++) {
      trackerConf = 0;
      for (int j = 0; j < numY; j++) {
        for (int k = 0; k < numZ; k++) {
          trackerConf += this.confTracker[i][j][k] * this.particleTracker[i][j][k];
        }
      }
      System.out.println(trackerConf / numY);
      System.out.println(Math.pow(this.confThres, this.trackerNum));
      if (trackerConf / numY < Math.pow(this.confThres, this.trackerNum)) {
        this.failedCounter[i]++;
      } else {
        this.failedCounter[i] = 0;
      }
      this.failedSince[i]++;
    }
    this.currentFrame++;
  }

  @Override
  public BoundingBox getResult(int trackerId) {
    // Reaching pruneNum consecutive failures resets both counters here, so this tracker receives
    // res for lowReliabilityPeriod frames starting now; the reset only happens when getResult is
    // called.
    if (this.failedCounter[trackerId] >= this.pruneNum) {
      this.failedCounter[trackerId] = 0;
      this.failedSince[trackerId] = 0;
    }
    if (this.failedSince[trackerId] < this.lowReliabilityPeriod) {
      return res;
    } else {
      return bbs.get(trackerId);
    }
  }

  @Override
  public void endTracking() {
    // Clearing writer after close makes later ensemble writes and repeat calls skip.
    if (this.writer != null) {
      try {
        this.writer.close();
        this.writer = null;
      } catch (IOException ex) {
        Logger.getLogger(FactorialHMMEnsembler.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }

}
