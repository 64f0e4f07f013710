// Stand-in for the ENOVIA kernel's matrix.db.Context (the host cannot be had here):
// it holds the stand-in database that MQLCommand reads and writes.
package matrix.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Context {

  /** business objects: (type, name, revision) to the names of the relationships that leave each one */
  final Map<List<String>, Set<String>> businessObjects = new HashMap<>();

  /** filters: name to where clause */
  final Map<String, String> filters = new HashMap<>();
}
