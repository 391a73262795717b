/*
 * Static math for the ensemblers: weighted resampling, conversion between video-pixel boxes and a
 * normalized geometry vector, and center-distance and overlap scores between geometries; clone
 * helpers make deep snapshots of weight arrays.
 */
package tracking.trackerEnsemble.impl;

import java.util.Arrays;
import java.util.Random;

public class Helper<T> {

  public static final int TMPL_WIDTH = 32;

  public static final int TMPL_HEIGHT = 32;

  /**
   * Draws n indices in proportion to the first n weights by matching cumulative sums against n
   * sorted uniform draws in one pass; the last sum is forced to 1.0 so every draw lands, e.g.
   * weights {0.2, 0.8} with draws 0.1 and 0.5 give {0, 1}.
   */
  public static int[] resample(double[] conf, int n) {
    double[] cumsum = new double[n];
    cumsum[0] = conf[0];
    for (int i = 1; i < n; i++) {
      cumsum[i] = cumsum[i - 1] + conf[i];
    }
    cumsum[n - 1] = 1.0;
    Random rand = new Random();
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      r[i] = rand.nextDouble();
    }
    Arrays.sort(r);
    int pos = 0;
    int[] out = new int[n];
    for (int i = 0; i < n; i++) {
      while (pos < n && r[pos] <= cumsum[i]) {
        out[pos++] = i;
      }
    }
    return out;
  }

  /**
   * Geometry is [cx, cy, width/32, (height/width)/(32/32)] after dividing by the scales; a 64x128
   * box at scale 1 gives [cx, cy, 2, 2].
   */
  public static double[] corner2geom(BoundingBox bb, double scaleWidth, double scaleHeight) {
    double[] ret = new double[4];
    ret[0] = bb.getCenterX() / scaleWidth;
    ret[1] = bb.getCenterY() / scaleHeight;
    ret[2] = bb.getWidth() / Helper.TMPL_WIDTH / scaleWidth;
    ret[3] = bb.getHeight() / bb.getWidth()
        / ((double) Helper.TMPL_HEIGHT / Helper.TMPL_WIDTH) / scaleHeight * scaleWidth;
    return ret;
  }

  /**
   * Inverse of corner2geom: [cx, cy, 2, 2] at scale 1 becomes a 64x128 box again.
   */
  public static BoundingBox geom2corner(double[] geom, double scaleWidth, double scaleHeight) {
    double[] ret = new double[4];
    ret[0] = geom[0] * scaleWidth;
    ret[1] = geom[1] * scaleHeight;
    ret[2] = geom[2] * Helper.TMPL_WIDTH * scaleWidth;
    ret[3] = ret[2] * geom[3] * ((double) Helper.TMPL_HEIGHT / Helper.TMPL_WIDTH) * scaleHeight
        / scaleWidth;
    return new BoundingBox(ret[0], ret[1], ret[2], ret[3]);
  }

  public static double calcCPE(double[] geom1, double[] geom2, double w, double h) {
    return Math.sqrt((geom1[0] - geom2[0]) * (geom1[0] - geom2[0]) / w / w + (geom1[1] - geom2[1])
            * (geom1[1] - geom2[1]) / h / h);
  }

  /**
   * Intersection over union, zero when the boxes do not overlap; both geometries are rebuilt at
   * scale 1, so areas are in normalized units.
   */
  public static double calcOR(double[] geom1, double[] geom2) {
    BoundingBox bb1 = geom2corner(geom1, 1.0, 1.0);
    BoundingBox bb2 = geom2corner(geom2, 1.0, 1.0);
    double minX = Math.max(bb1.getLeftTopX(), bb2.getLeftTopX());
    double maxX = Math.min(bb1.getRightBottomX(), bb2.getRightBottomX());
    double minY = Math.max(bb1.getLeftTopY(), bb2.getLeftTopY());
    double maxY = Math.min(bb1.getRightBottomY(), bb2.getRightBottomY());
    double overlapping = Math.max(0, maxX - minX) * Math.max(0, maxY - minY);
    return overlapping
        / (bb1.getWidth() * bb1.getHeight() + bb2.getWidth() * bb2.getHeight() - overlapping);
  }

  public static double[][] clone2dim(double[][] src) {
    double[][] dst = src.clone();
    for (int i = 0; i < dst.length; i++) {
      dst[i] = src[i].clone();
    }
    return dst;
  }

  /**
   * Copies down to the innermost rows, so writing the original afterwards leaves the copy
   * unchanged.
   */
  public static double[][][] clone3dim(double[][][] src) {
    double[][][] dst = src.clone();
    for (int i = 0; i < dst.length; i++) {
      dst[i] = src[i].clone();
      for (int j = 0; j < src[i].length; j++) {
        dst[i][j] = src[i][j].clone();
      }
    }
    return dst;
  }
}
