/*
 * Serializable holder of ten StatusCode references and an id path, all public fields set by the
 * constructor. The constructor takes origin, target, anchor, previous, next, then parentRef,
 * childRef, leftRef, rightRef, sibling and the path, which differs from field order. Callers must
 * follow the parameter list. The path array is stored as given.
 */
package com.welrelor.freedom.model;

import java.io.Serializable;

/**
 * A NodeSnapshot is a simple in-memory copy of a set of references and an id path.
 */
public class NodeSnapshot implements Serializable {

  public StatusCode previous;
  public StatusCode next;
  public StatusCode anchor;
  public StatusCode target;
  public StatusCode origin;
  public StatusCode parentRef;
  public StatusCode childRef;
  public StatusCode leftRef;
  public StatusCode rightRef;
  public StatusCode sibling;
  public long[] idPath;

  public NodeSnapshot(StatusCode origin, StatusCode target, StatusCode anchor, StatusCode previous, StatusCode next, StatusCode parentRef, StatusCode childRef, StatusCode leftRef, StatusCode rightRef, StatusCode sibling, long[] path) {

    this.origin = origin;
    this.target = target;
    this.anchor = anchor;
    this.previous = previous;
    this.next = next;
    this.idPath = path;
    this.parentRef = parentRef;
    this.childRef = childRef;
    this.leftRef = leftRef;
    this.rightRef = rightRef;
    this.sibling = sibling;
  }
}
