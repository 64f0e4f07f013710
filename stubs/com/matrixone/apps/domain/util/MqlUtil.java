// Stand-in for the ENOVIA kernel's com.matrixone.apps.domain.util.MqlUtil (the host cannot be had here).
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class MqlUtil {

  /** Runs the command through MQLCommand; the result trimmed, or a MatrixException with the error. */
  public static String mqlCommand(Context context, String command, boolean unused, String... params)
      throws MatrixException {
    MQLCommand mql = new MQLCommand();
    mql.open(context);
    if (!mql.executeCommand(context, command, params)) {
      throw new MatrixException(mql.getError());
    }
    return mql.getResult().trim();
  }
}
