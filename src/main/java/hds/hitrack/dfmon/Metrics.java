package hds.hitrack.dfmon;

/**
 * Rows and columns of one pc33 component.
 */
final class Metrics {
  int row;
  int col;

  Metrics(int row, int col) {
    this.row = row;
    this.col = col;
  }
}
