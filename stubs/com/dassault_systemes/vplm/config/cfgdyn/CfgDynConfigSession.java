// Stand-in for the platform's configuration session (not to be had here): it keeps the root
// paths and binaries of a filtering session and judges a bid by whether it is one of the binaries.
package com.dassault_systemes.vplm.config.cfgdyn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

public class CfgDynConfigSession {

  private static int lastId = 0;

  private final String name;
  private final int id;
  private List<String> rootPaths;
  private List<String> binaries;
  /** (oid, fromRel, sDir) to the bid buffered for it */
  private final Map<List<String>, String> buffered = new HashMap<>();

  public CfgDynConfigSession(Context context, String name) {
    this.name = name;
    this.id = ++lastId;
  }

  public void init(Context context, List<String> rootPaths, List<String> binaries) {
    this.rootPaths = rootPaths;
    this.binaries = binaries;
  }

  public void buffer(Context context, String oid, String fromRel, String sDir, String bid, String objtype) {
    buffered.put(List.of(oid, fromRel, sDir), bid);
  }

  public boolean applyFilter(Context context, String oid, String fromRel, String sDir, String bid, String objtype) {
    return null == binaries || binaries.contains(bid);
  }

  public boolean applyFilterER(Context context, String oid, String fromRel, String sDir) {
    String bid = buffered.get(List.of(oid, fromRel, sDir));
    return null != bid && applyFilter(context, oid, fromRel, sDir, bid, null);
  }

  public void releaseAllCfgFilters(Context context) {
    binaries = null;
    buffered.clear();
  }

  public void print(Context context) {
    System.out.println("session " + name + " rootpath " + rootPaths + " binary " + binaries
        + " buffered " + buffered.size());
  }

  public String getInputFilterId(Context context) {
    return String.valueOf(id);
  }
}
