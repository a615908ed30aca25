/*
 * Keeps a static pool of SimpleVector instances so callers can reuse vectors instead of allocating
 * them: pop hands out a pooled or new vector, and push returns one to the pool.
 */
package com.dalrorix.jpct;

import java.util.Stack;

class VectorStack {
  private static Stack<SimpleVector> vectors = new Stack<SimpleVector>();
  private static int cnt = 0;
  
  static SimpleVector pop() {
    if (vectors.isEmpty()) {
      return new SimpleVector();
    } else {
      cnt++;
      // Counts only reuses, logging every thousandth when debug is on.
      if (cnt % 1000 == 0 && Logger.isDebugEnabled()) {        
        Logger.log("SimpleVector creations saved: "+cnt,3);
      }
      SimpleVector res = vectors.pop();
      // Pooled vectors keep their old values, so they are zeroed here.
      res.set(0,0,0);      
      return res;
    }        
  }
  
  static SimpleVector pop(float x, float y, float z) {
    SimpleVector retval = pop();
    retval.set(x,y,z);
    return retval;
  }
  
  static SimpleVector pop(SimpleVector vect) {
    SimpleVector retval = pop();
    retval.set(vect);
    return retval;
  }
  
  static void push(SimpleVector vect) {
    if (vect != null) {
      vectors.push(vect);
      // The vector is already pushed when this throws at 1001 entries.
      if (vectors.size() > 1000) {
        throw new RuntimeException("Too many vectors on stack!");
      }
    }
  }
}
