// Stand-in for the ENOVIA kernel's mql command line (the host cannot be had here): one MQL
// command a line on standard input, each run through one MQLCommand on one Context.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class Mql {

  public static void main(String[] args) throws IOException {
    Context context = new Context();
    MQLCommand mql = new MQLCommand();
    mql.open(context);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); null != line; line = in.readLine()) {
      if (line.isBlank()) {
        continue;
      }
      if (!mql.executeCommand(context, line)) {
        System.out.println("Error: " + mql.getError());
      } else if (!mql.getResult().isEmpty()) {
        System.out.println(mql.getResult());
      }
    }
  }
}
