package app.menu;

final class Node {
  byte col;
  byte row;
  byte state = 0;
  int   score = 0;
  int steps = 0;
  Node       parent = null;

  /** Creates and initializes a new node. */
  public Node(PathFinder finder, Node neighbors, byte col, byte row) {
    this.col = col;
    this.row = row;
  }

}
