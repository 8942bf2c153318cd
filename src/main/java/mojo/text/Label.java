package mojo.text;

import mojo.EventDispatcher;

/**
   A common superclass for different label implementations.
*/
public abstract class Label extends EventDispatcher {
  /**
     @return The label text.
  */
  public abstract String getText();
}
