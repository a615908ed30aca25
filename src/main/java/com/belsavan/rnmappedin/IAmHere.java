package com.belsavan.rnmappedin;

import android.graphics.Color;

import com.dalrorix.sdk.Coordinate;
import com.dalrorix.sdk.Cylinder;
import com.dalrorix.sdk.MapView;
import com.dalrorix.sdk.Model;
import com.dalrorix.sdk.Vector3;

/**
 * The marker of the user's position: a flat blue disc with a white arrow lying on it. Both move
 * together; only the arrow turns, to show the way the device faces. Sizes are in metres. It needs
 * a DalroRix instance to exist first, since the elements read its shaders and map scale.
 */
public class IAmHere {
  private static final int DOT_COLOR = Color.rgb(66, 133, 244);
  private static final int ARROW_COLOR = Color.WHITE;
  private static final float DOT_RADIUS = 1.2f;
  private static final float DOT_HEIGHT = 0.3f;
  /**
   * The arrow sits 0.05 above DOT_HEIGHT, at 0.35 in total, so it does not share a plane with the
   * disc.
   */
  private static final float ARROW_Z = DOT_HEIGHT + 0.05f;

  private final Cylinder dot;
  private final Model arrow;

  public IAmHere() {
    dot = new Cylinder(DOT_RADIUS, DOT_HEIGHT, DOT_COLOR);
    // A chevron pointing along +y at heading 0, made of two triangles meeting at the notch.
    Vector3 tip = new Vector3(0f, 0.9f, ARROW_Z);
    // The chevron spans -0.6 to 0.6 across and -0.6 to 0.9 along. Its farthest point, the 0.9 tip,
    // stays inside the 1.2 disc radius.
    Vector3 left = new Vector3(-0.6f, -0.6f, ARROW_Z);
    Vector3 notch = new Vector3(0f, -0.25f, ARROW_Z);
    Vector3 right = new Vector3(0.6f, -0.6f, ARROW_Z);
    // Both triangles wind counter-clockwise seen from +z, so they face the same way. Keep the
    // vertex order if you change the points.
    arrow = new Model(new Model.Triangle[]{
            new Model.Triangle(tip, left, notch),
            new Model.Triangle(tip, notch, right)
    }, ARROW_COLOR);
  }

  public void addIAmHere(MapView mapView) {
    mapView.addElement(dot);
    mapView.addElement(arrow);
  }

  public void removeIAmHere(MapView mapView) {
    mapView.removeElement(dot);
    mapView.removeElement(arrow);
  }

  /**
   * Moves the marker to the coordinate (and its map) over duration seconds.
   */
  public void setPosition(Coordinate coordinate, float duration) {
    // Both elements get the same coordinate and duration, so they move as one.
    dot.setPosition(coordinate, duration);
    arrow.setPosition(coordinate, duration);
  }

  /**
   * Turns the arrow to the heading in radians over duration seconds.
   */
  public void setRotation(float radians, float duration) {
    // Only the arrow turns; the disc looks the same at any heading.
    arrow.setHeading(radians, duration);
  }
}
