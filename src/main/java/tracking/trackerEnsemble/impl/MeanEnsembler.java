/*
 * Fuses tracker boxes by averaging center, width and height, and hands every tracker the same
 * averaged box; endTracking holds nothing to release.
 */
package tracking.trackerEnsemble.impl;

public class MeanEnsembler extends AbstractTrackerEnsembler {

  public MeanEnsembler(int trackerNum) {
    super(trackerNum);
  }

  @Override
  public void ensemble() {
    double x = 0, y = 0, w = 0, h = 0;
    for (int i = 0; i < bbs.size(); i++) {
      x += bbs.get(i).getCenterX();
      y += bbs.get(i).getCenterY();
      w += bbs.get(i).getWidth();
      h += bbs.get(i).getHeight();
    }
    // With no trackers each division is 0.0/0 and every field becomes NaN.
    res = new BoundingBox(x / bbs.size(), y / bbs.size(), w / bbs.size(), h / bbs.size());
  }

  @Override
  public BoundingBox getResult(int trackerId) {
    return this.res;
  }

  @Override
  public void endTracking() {
    // do nothing

  }
}
