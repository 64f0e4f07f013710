// Stand-in for the ENOVIA kernel's matrix.db.MQLCommand (the host cannot be had here): it runs
// the few MQL commands that the JPOs and their users send, on the database that the Context holds.
package matrix.db;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import matrix.util.MatrixException;

public class MQLCommand {

  private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
  private static final Pattern FROM_REL = Pattern.compile("from\\[(.+)\\]==TRUE");

  private String result = "";
  private String error = "";

  public void open(Context context) {
  }

  public void close(Context context) {
  }

  public boolean executeCommand(Context context, String command, String... params) {
    return executeCommand(context, command, Arrays.asList(params));
  }

  public boolean executeCommand(Context context, String command, List<String> params) {
    result = "";
    error = "";
    try {
      List<String> w = new ArrayList<>();
      Matcher m = WORD.matcher(command.trim().replaceFirst(";$", ""));
      while (m.find()) {
        String word = null != m.group(1) ? m.group(1) : m.group(2);
        w.add(word.matches("\\$\\d+") ? params.get(Integer.parseInt(word.substring(1)) - 1) : word);
      }
      switch (w.size() < 2 ? command : w.get(0) + " " + w.get(1)) {
        case "execute program": // execute program NAME ARGS...
          String[] args = w.subList(3, w.size()).toArray(new String[0]);
          Class<?> jpo = Class.forName(w.get(2) + "_mxJPO");
          Object program = jpo.getConstructor(Context.class, String[].class).newInstance(context, args);
          result = (String) jpo.getMethod("mxMain", Context.class, String[].class).invoke(program, context, args);
          break;
        case "add filter": // add filter NAME appliesto rel both type TYPE where CLAUSE
          String clause = String.join(" ", w.subList(w.indexOf("where") + 1, w.size()));
          if (null != context.filters.putIfAbsent(w.get(2), clause)) {
            throw new MatrixException("filter " + w.get(2) + " already exists");
          }
          break;
        case "delete filter":
          if (null == context.filters.remove(w.get(2))) {
            throw new MatrixException("filter " + w.get(2) + " does not exist");
          }
          break;
        case "print filter":
          if (!context.filters.containsKey(w.get(2))) {
            throw new MatrixException("filter " + w.get(2) + " does not exist");
          }
          result = "filter " + w.get(2) + "\n    where " + context.filters.get(w.get(2));
          break;
        // The expression word is ignored here, and the answer is always the count of matching
        // objects, unlike kernel MQL, which evaluates the expression it is given.
        case "eval expr": // eval expr EXPR on temp query bus TYPE NAME REV [where from[REL]==TRUE]
          List<String> query = w.subList(7, 10);
          Matcher rel = FROM_REL.matcher(w.size() > 11 ? w.get(11) : "");
          boolean withRel = rel.matches();
          result = String.valueOf(context.businessObjects.entrySet().stream()
              .filter(bus -> IntStream.range(0, 3).allMatch(
                  j -> "*".equals(query.get(j)) || query.get(j).equals(bus.getKey().get(j))))
              .filter(bus -> !withRel || bus.getValue().contains(rel.group(1)))
              .count());
          break;
        case "add bus": // add bus TYPE NAME REV ...
          context.businessObjects.putIfAbsent(List.copyOf(w.subList(2, 5)), new HashSet<>());
          break;
        case "connect bus": // connect bus TYPE NAME REV relationship REL to TYPE NAME REV
          Set<String> rels = context.businessObjects.get(w.subList(2, 5));
          if (null == rels || !context.businessObjects.containsKey(w.subList(8, 11))) {
            throw new MatrixException("business object not found: " + command);
          }
          rels.add(w.get(6));
          break;
        // Any command outside the seven cases above fails here, unlike kernel MQL, which accepts
        // the whole language.
        default:
          throw new MatrixException("Unknown command: " + command);
      }
      return true;
    } catch (InvocationTargetException e) {
      error = String.valueOf(e.getCause().getMessage());
    } catch (Exception e) {
      error = String.valueOf(e.getMessage());
    }
    return false;
  }

  public String getResult() {
    return result;
  }

  public String getError() {
    return error;
  }
}
