package tracking.trackerEnsemble.impl;

/**
 * A box given by its centre and size; the corners are worked out from them.
 */
public class BoundingBox {

  private double centerX;

  private double centerY;

  private final double width;

  private final double height;

  public BoundingBox() {
    this(0, 0, 0, 0);
  }

  public BoundingBox(double centerX, double centerY, double width, double height) {
    this.centerX = centerX;
    this.centerY = centerY;
    this.width = width;
    this.height = height;
  }

  public double getCenterX() {
    return centerX;
  }

  public void setCenterX(double centerX) {
    this.centerX = centerX;
  }

  public double getCenterY() {
    return centerY;
  }

  public void setCenterY(double centerY) {
    this.centerY = centerY;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public double getLeftTopX() {
    return centerX - width / 2;
  }

  public double getLeftTopY() {
    return centerY - height / 2;
  }

  public double getRightBottomX() {
    return centerX + width / 2;
  }

  public double getRightBottomY() {
    return centerY + height / 2;
  }

  /**
   * The region description: centre x, centre y, width and height, separated by single spaces.
   */
  @Override
  public String toString() {
    return centerX + " " + centerY + " " + width + " " + height;
  }
}
