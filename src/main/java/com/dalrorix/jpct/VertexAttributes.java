/*
 * Holds a private copy of per-vertex floats. Once the instance is marked dynamic, update
 * overwrites a range of that copy and raises the updated flag. matches checks whether the data
 * fits a given vertex count.
 */
package com.dalrorix.jpct;

/**
 * Encapsulates a named set of per-vertex float attributes. Each vertex uses
 * as many floats as the attribute's type says (one to four).
 */
public class VertexAttributes {
  public static final int TYPE_SINGLE_FLOATS= 1;
  public static final int TYPE_TWO_FLOATS = 2;
  public static final int TYPE_THREE_FLOATS = 3;
  public static final int TYPE_FOUR_FLOATS = 4;
  
  String name;

  float[] data;
  int type;
  
  /**
   * Raised by the constructor and by each accepted update; no code here clears it.
   */
  boolean updated = false;
  boolean dynamic = false;
  
  public VertexAttributes(String name, float[] data, int type) {
    this.data = new float[data.length];
    System.arraycopy(data, 0, this.data, 0, data.length);
    this.type = type;
    updated = true;
    this.name = name;
  }
  
  public boolean isDynamic() {
    return dynamic;
  }

  public void setDynamic(boolean dynamic) {
    this.dynamic = dynamic;
  }

  public void update(float[] data, int offset) {
    if (!dynamic) {
      Logger.log("VertexAttributes haven't been defined as dynamic!",0);
      return;
    }
    int size = data.length;
    // With 12 stored floats, offset 8 and 4 new floats fit, but offset 8 and 5 floats are
    // rejected.
    if (offset+size > this.data.length || offset < 0) {
      Logger.log("Invalid size: "+offset+"/"+size, 0);
      return;
    }
    
    System.arraycopy(data, 0, this.data, offset, size);
    updated = true;
  }

  public boolean matches(int size) {
    // Example: 12 floats of type 3 give 4.0 and match size 4, while 10 floats give about 3.33 and
    // match no whole count.
    return ((float)data.length/(float)type) == size;
  }     
}
