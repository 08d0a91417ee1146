/*
 * Tree node contract: a name, a parent, whether it has children, and a settable position.
 */
package com.brivetia.skanapp;

public interface IFileNode {
    public boolean hasChildren();
    public IFileNode getParent();
    public String getName();

    public int getPosition();
    public void setPosition(int newPosition);
}
