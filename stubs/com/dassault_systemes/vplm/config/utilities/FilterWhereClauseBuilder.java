// Stand-in for the platform's configuration services (not to be had here): the where clause
// writes out its inputs and leaves %filterId% for the caller to fill in.
package com.dassault_systemes.vplm.config.utilities;

import java.util.List;
import matrix.db.Context;

public class FilterWhereClauseBuilder {

  public static String buildFilterWhereClause(Context context, String filterName, List<String> binaries,
      boolean staticMapping, boolean compositionMatrix, String mode) {
    return "filter == " + filterName
        + " && inputfilter == %filterId%"
        + " && binary == " + (null == binaries ? "" : String.join(",", binaries))
        + " && staticmapping == " + String.valueOf(staticMapping).toUpperCase()
        + " && compositionmatrix == " + String.valueOf(compositionMatrix).toUpperCase()
        + " && mode == " + mode;
  }
}
