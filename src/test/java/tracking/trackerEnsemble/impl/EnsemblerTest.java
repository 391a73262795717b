package tracking.trackerEnsemble.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import tracking.trackerEnsemble.exception.ConfigNotFoundException;

public class EnsemblerTest {

  // The shipped FHMMEnsembler.properties reads data/stats_<video>.txt and writes
  // data/result_<video>.txt.
  private final File stats = new File("data/stats_unittest.txt");

  private final File result = new File("data/result_unittest.txt");

  @After
  public void deleteFiles() {
    stats.delete();
    result.delete();
  }

  private FactorialHMMEnsembler fhmm() throws Exception {
    Files.write(stats.toPath(), "240 320\n".getBytes());
    // Only the part before the first "_" names the files.
    return new FactorialHMMEnsembler(3, "unittest_2");
  }

  /** Two trackers agree near (100 + f, 100); the third's centre is given. */
  private static void frame(FactorialHMMEnsembler e, int f, double thirdX, double thirdY) {
    e.setResult(0, new BoundingBox(100 + f, 100, 40, 60));
    e.setResult(1, new BoundingBox(102 + f, 98, 41, 59));
    e.setResult(2, new BoundingBox(thirdX, thirdY, 39, 61));
    e.ensemble();
  }

  private static void assertNear(BoundingBox bb, double x, double y, String what) {
    assertTrue(what + ": " + bb, Math.abs(bb.getCenterX() - x) < 10);
    assertTrue(what + ": " + bb, Math.abs(bb.getCenterY() - y) < 10);
    assertTrue(what + ": " + bb, Math.abs(bb.getWidth() - 40) < 5);
    assertTrue(what + ": " + bb, Math.abs(bb.getHeight() - 60) < 5);
  }

  @Test
  public void meanEnsemblerAveragesTheBoxes() {
    MeanEnsembler e = new MeanEnsembler(2);
    e.setResult(0, new BoundingBox(10, 20, 30, 40));
    e.setResult(1, new BoundingBox(20, 40, 50, 60));
    e.ensemble();
    assertEquals("15.0 30.0 40.0 50.0", e.getResult(0).toString());
    assertEquals("15.0 30.0 40.0 50.0", e.getResult(1).toString());
  }

  @Test
  public void agreeingTrackersGiveNearbyBoxesAndOneLinePerFrame() throws Exception {
    FactorialHMMEnsembler e = fhmm();
    for (int f = 0; f < 8; f++) {
      frame(e, f, 99 + f, 101);
    }
    e.endTracking();
    List<String> lines = Files.readAllLines(result.toPath());
    assertEquals(8, lines.size());
    for (int f = 0; f < 8; f++) {
      String[] n = lines.get(f).split(" ");
      assertEquals(4, n.length);
      assertNear(new BoundingBox(Double.parseDouble(n[0]), Double.parseDouble(n[1]),
          Double.parseDouble(n[2]), Double.parseDouble(n[3])), 100 + f, 100, "frame " + f);
    }
  }

  @Test
  public void farOffTrackerIsPrunedAndGetsTheEnsembleBox() throws Exception {
    FactorialHMMEnsembler e = fhmm();
    for (int f = 0; f < 15; f++) {
      frame(e, f, 180 + f, 180);
      assertEquals(100.0 + f, e.getResult(0).getCenterX(), 0);
    }
    assertNear(e.getResult(2), 115, 100, "pruned tracker");
    e.endTracking();
  }

  @Test(expected = ConfigNotFoundException.class)
  public void missingStatsFileThrows() throws Exception {
    new FactorialHMMEnsembler(3, "nostats");
  }

  @Test
  public void geometryRoundTripsAndOverlapRatio() {
    BoundingBox bb = new BoundingBox(100, 80, 40, 60);
    BoundingBox back = Helper.geom2corner(Helper.corner2geom(bb, 2.0, 1.5), 2.0, 1.5);
    assertEquals(100, back.getCenterX(), 1e-9);
    assertEquals(80, back.getCenterY(), 1e-9);
    assertEquals(40, back.getWidth(), 1e-9);
    assertEquals(60, back.getHeight(), 1e-9);
    double[] g = Helper.corner2geom(bb, 1.0, 1.0);
    assertEquals(1.0, Helper.calcOR(g, g), 1e-9);
    double[] apart = Helper.corner2geom(new BoundingBox(200, 80, 40, 60), 1.0, 1.0);
    assertEquals(0.0, Helper.calcOR(g, apart), 0);
  }

  @Test
  public void resampleDrawsOnlyWeightedIndices() {
    for (int i : Helper.resample(new double[] {0, 0, 1, 0}, 4)) {
      assertEquals(2, i);
    }
    for (int i : Helper.resample(new double[] {0.5, 0, 0.5}, 3)) {
      assertTrue(i == 0 || i == 2);
    }
  }
}
