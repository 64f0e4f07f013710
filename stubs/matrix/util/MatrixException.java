// Stand-in for the ENOVIA kernel's matrix.util.MatrixException (the host cannot be had here).
package matrix.util;

public class MatrixException extends Exception {

  public MatrixException(String message) {
    super(message);
  }
}
