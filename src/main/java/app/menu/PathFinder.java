package app.menu;

import java.util.Vector;

import app.world.Creature;

public final class PathFinder {
  private Vector     open;
  private Vector     closed;
  private Vector     blocked;
  private Node       current;
  private Node[][]   nodes;
  private byte startX;
  private byte startY;
  private byte targetX;
  private byte targetY;
  private byte[][]   moves;
  private int[][]    costs;
  private Creature walker;
  Vector path;

  /**
   * Creates and initializes a new pathfinder, and performs the search.
   */
  public PathFinder(Creature walker, Vector blocked, byte startX, byte startY, byte targetX, byte targetY, byte[][] allowedMoves, int[][] costMap) {
    this.startX  =  startX;
    this.startY  = startY;
    this.targetX = targetX;
    this.targetY = targetY;
    this.walker  =  walker;
    this.moves   = allowedMoves;
    this.costs   = costMap;
    open         = new Vector(10);
    closed       = new Vector(10);
    this.blocked = new Vector();
    this.blocked = blocked;
    initNodes();
    search();
    buildPath();
  }

  /** Creates and initializes all nodes. */
  private void initNodes() {
    open.removeAllElements();
    closed.removeAllElements();
    // Nodes are indexed [row][col]; byte loop counters limit the grid to 127 rows and columns.
    nodes        = new Node[costs.length][costs[0].length];
    // create a node for every cell of the cost map
    for(byte row = 0; row < costs.length; row++) {
      for(byte col = 0; col < costs[0].length; col++) {
        nodes[row][col] = new Node(this, null, col, row);
      }
    }
    // The start node is separate from the grid node at the same cell, so that grid node can still
    // be opened and given a parent.
    current       = new Node(this, null, startX, startY);
    current.score = Integer.MAX_VALUE;
    addOpen(current);
  }

  /** Builds the path */
  private void buildPath() {
	path = null;
    path         = new Vector(10);
    Node node = nodes[targetY][targetX];
    if(nodes[targetY][targetX].state != 2) {
      return;
    }
    // Walks parents back to the start, prepending so the path runs from the first step to the
    // target and excludes the start cell.
    while(node.parent != null) {
      path.insertElementAt(new byte[] { node.col, node.row }, 0);
      node = node.parent;
    }
  }

  /**
   * Adds <code>node</code> to the open list and sets it's state to 1 (open).
   * A node whose score is not greater than the score of the first open node
   * is put at the front of the list, any other node at its end.
   */
  private void addOpen(Node node) {
    node.state = 1;
    if(open.size() == 0) {
      open.addElement(node);
      return;
    }
    if(node.score <= ((Node) open.elementAt(0)).score) {
      open.insertElementAt(node, 0);
      return;
    }
    open.addElement(node);
  }

  /** Performs the search. */
  private void search() {
    for( ; ; ) {
      if(current.col == targetX && current.row == targetY) {
        if(current.state != 2) {
          // make sure we have the target node on the closed list
          current.state = 2;
          closed.addElement(current);
        }
        return;
      }
      for(int i = 0; i < moves.length; i++) {
        boolean skip   = false;
        byte col  = (byte) (moves[i][0] + current.col);
        byte row  = (byte) (moves[i][1] + current.row);
        if( col < 0                  || col >=  costs[0].length ||
            row < 0                  || row >= costs.length     ||
          ( col == current.col &&  row == current.row))
              continue;
        // Only walkable cells are expanded.
        if  (! walker.world.isWalkable(col, row))
              continue;
        // A listed cell is skipped unless its column or row matches the target's.
        for(int j = 0; j < blocked.size(); j++) {
          skip = (col == ((short[]) blocked.elementAt(j))[0] &&
                  row == ((short[]) blocked.elementAt(j))[1]) &&
                 (((short[]) blocked.elementAt(j))[0] != targetX &&
                  ((short[]) blocked.elementAt(j))[1] != targetY);
          if(skip) break;
        }
        if(skip) continue;
        Node node = nodes[row][col];
        if(node.state == 2) continue;
        if(node.state == 0) {
          node.state = 1;
          node.parent = current;
          updateScore(node);
          addOpen(node);
        } else {
          // A reopened node keeps its old parent when the new route scores worse; otherwise it is
          // moved to the front check again.
          Node oldParent = node.parent;
          node.parent = current;
          int oldWeight = node.score;
          updateScore(node);
          if(node.score > oldWeight) {
            node.parent = oldParent;
            updateScore(node);
          } else {
            open.removeElement(node);
            addOpen(node);
          }
        }
      }
      open.removeElement(current);
      // An exhausted open list ends the search with the target unclosed, which buildPath treats as
      // no path.
      if(open.size() == 0) return;
      closed.addElement(current);
      current.state = 2;
      current = open.size() == 0 ? null : (Node) open.elementAt(0);
    }
  }

  /** Updates the F/G score components. */
  private void updateScore(Node node) {
    // Manhattan distance to the target, e.g. node (2,3) and target (5,1) give 3+2 = 5.
    int dis = Math.abs(
      (Math.abs(node.col - targetX) + Math.abs(node.row - targetY)));
    node.steps = node.parent.steps + 1;
    node.score = node.steps + dis;
  }
}
