/*
 * Drives the ConfigFilterFactory and CfgDynFiltering programs the way the host does, by sending
 * "execute program" commands through one MQLCommand on a Context, and checks their results, error
 * texts and what they print. The helpers run, fail and printed wrap each command, and whereOf
 * builds a fresh Context so that business objects can change the where clause a filter gets.
 * Sessions sit in a static map on CfgDynFiltering_mxJPO and outlive a test instance, so releaseAll
 * has to run before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import matrix.db.Context;
import matrix.db.MQLCommand;
import org.junit.Before;
import org.junit.Test;

/** Both JPOs, run as the host runs them: MQL commands through MQLCommand on a Context. */
public class ConfigFilteringTest {

  /**
   * Not final, because whereOf swaps in a new Context so its business objects and filters start
   * from empty; later commands in that test go to the new one.
   */
  private Context context = new Context();
  /**
   * executeCommand clears result and error at the start of every call, so getResult and getError
   * only ever describe the latest command.
   */
  private final MQLCommand mql = new MQLCommand();

  @Before
  public void releaseAll() {
    // Without this, sessions left by an earlier test would stay in the static map and show up in
    // the printAll outputs that tests expect to be empty.
    assertEquals("TRUE", run("execute program ConfigFilterFactory releaseAll"));
  }

  private String run(String command) {
    assertTrue(mql.getError(), mql.executeCommand(context, command));
    return mql.getResult();
  }

  /**
   * A JPO's exception reaches here as a plain message, because MQLCommand unwraps the cause of the
   * reflective InvocationTargetException.
   */
  private String fail(String command) {
    assertFalse(mql.executeCommand(context, command));
    return mql.getError();
  }

  /**
   * Restoring System.out in finally keeps later output on the console even when run's assertion
   * throws.
   */
  private String printed(String command) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      run(command);
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  /**
   * The setup commands run before the filter is made. The result is the slice from "staticmapping"
   * up to " && mode": "... binary == B1 && staticmapping == FALSE && compositionmatrix == FALSE &&
   * mode == default" gives "staticmapping == FALSE && compositionmatrix == FALSE".
   */
  private String whereOf(String... setup) {
    context = new Context();
    for (String command : setup) {
      run(command);
    }
    run("execute program ConfigFilterFactory init F B1");
    String where = run("print filter F");
    return where.substring(where.indexOf("staticmapping"), where.indexOf(" && mode"));
  }

  @Test
  public void factoryInitMakesTheSessionAndItsFilter() {
    assertEquals("TRUE", run("execute program ConfigFilterFactory init F1 rootpath P1 binary B1 B2 mode strict"));
    // The inputfilter id comes from the session that init made, so it is read back rather than
    // written into the expected clause.
    String id = CfgDynFiltering_mxJPO._mapSessions.get("F1").getInputFilterId(context);
    assertEquals("filter F1\n    where filter == F1 && inputfilter == " + id + " && binary == B1,B2"
        + " && staticmapping == FALSE && compositionmatrix == FALSE && mode == strict", run("print filter F1"));
    assertEquals("session F1 rootpath [P1] binary [B1, B2] buffered 0\n",
        printed("execute program CfgDynFiltering print F1"));
  }

  @Test
  public void factoryShortFormsTakeTheLoneWordAsBinary() {
    // With no keyword, the lone word is taken as the binary, and mode falls back to "default"; a
    // trailing "mode M9" is passed through as it stands.
    run("execute program ConfigFilterFactory init F2 B7");
    assertTrue(run("print filter F2").endsWith("binary == B7 && staticmapping == FALSE"
        + " && compositionmatrix == FALSE && mode == default"));
    run("execute program ConfigFilterFactory init F3 B8 mode M9");
    assertTrue(run("print filter F3").endsWith("binary == B8 && staticmapping == FALSE"
        + " && compositionmatrix == FALSE && mode == M9"));
  }

  @Test
  public void factoryReleaseDropsTheSessionAndTheFilter() {
    run("execute program ConfigFilterFactory init F1 B1");
    assertEquals("TRUE", run("execute program ConfigFilterFactory release F1"));
    assertEquals("filter F1 does not exist", fail("print filter F1"));
    // An empty printAll shows that release dropped the session as well as the filter.
    assertEquals("", printed("execute program CfgDynFiltering printAll"));
  }

  @Test
  public void factoryPrintsAndReleasesAllThroughCfgDynFiltering() {
    run("execute program ConfigFilterFactory init F1 B1");
    // rootpath prints as null because init was given none.
    String line = "session F1 rootpath null binary [B1] buffered 0\n";
    assertEquals(line, printed("execute program ConfigFilterFactory print F1"));
    assertEquals(line, printed("execute program ConfigFilterFactory printAll"));
    // With no arguments, the program prints every session, as printAll does.
    assertEquals(line, printed("execute program ConfigFilterFactory"));
    assertEquals("TRUE", run("execute program ConfigFilterFactory releaseAll"));
    assertEquals("", printed("execute program CfgDynFiltering printAll"));
  }

  @Test
  public void runFiltersOrBuffersThenJudgesWhatWasBuffered() {
    run("execute program CfgDynFiltering init S binary B1");
    // With the first flag true, the bid is judged at once: B1 is among the session's binaries, so
    // TRUE; B2 is not, so FALSE.
    assertEquals("TRUE", run("execute program CfgDynFiltering run S O1 R1 from true false B1 Part"));
    assertEquals("FALSE", run("execute program CfgDynFiltering run S O1 R1 from true false B2 Part"));
    // With both flags false, the answer is TRUE whatever the bid. The later judgement with the
    // second flag true and bid "-" gives FALSE for O1, whose last such call carried B2, and TRUE
    // for O2, which carried B1.
    assertEquals("TRUE", run("execute program CfgDynFiltering run S O1 R1 from false false B2 Part"));
    assertEquals("FALSE", run("execute program CfgDynFiltering run S O1 R1 from false true - Part"));
    run("execute program CfgDynFiltering run S O2 R1 from false false B1 Part");
    assertEquals("TRUE", run("execute program CfgDynFiltering run S O2 R1 from false true - Part"));
  }

  @Test
  public void cfgDynInitPrintAndRelease() {
    assertEquals("TRUE", run("execute program CfgDynFiltering init S rootpath P1 P2 binary B1"));
    String line = "session S rootpath [P1, P2] binary [B1] buffered 0\n";
    assertEquals(line, printed("execute program CfgDynFiltering print S"));
    assertEquals(line, printed("execute program CfgDynFiltering printAll"));
    assertEquals(line, printed("execute program CfgDynFiltering"));
    assertEquals("TRUE", run("execute program CfgDynFiltering release S"));
    assertEquals("", printed("execute program CfgDynFiltering printAll"));
    // Releasing a session that is already gone still answers TRUE, unlike a factory release of a
    // deleted filter.
    assertEquals("TRUE", run("execute program CfgDynFiltering release S"));
    run("execute program CfgDynFiltering init S");
    assertEquals("TRUE", run("execute program CfgDynFiltering releaseAll"));
    assertEquals("", printed("execute program CfgDynFiltering printAll"));
  }

  @Test
  public void cfgDynLogTakesItsStatusAndGoesOn() {
    run("execute program CfgDynFiltering init S");
    // "log on" uses up its status word, and the "print S" after it still runs.
    assertEquals("session S rootpath null binary null buffered 0\n",
        printed("execute program CfgDynFiltering log on print S"));
  }

  @Test
  public void staticMappingAndCompositionMatrixShowInTheWhereClause() {
    // With no business objects, both flags are FALSE; one VPMCfgInstanceConfiguration object turns
    // staticmapping on.
    assertEquals("staticmapping == FALSE && compositionmatrix == FALSE", whereOf());
    assertEquals("staticmapping == TRUE && compositionmatrix == FALSE",
        whereOf("add bus VPMCfgInstanceConfiguration I1 A"));
    // Either link makes compositionmatrix TRUE: a Hardware Build connected to a Model by Parent
    // Composition Binary, or a Hardware Build alongside a Model linked to a Template by Model
    // Template.
    assertEquals("staticmapping == FALSE && compositionmatrix == TRUE",
        whereOf("add bus \"Hardware Build\" H1 A", "add bus Model M1 A",
            "connect bus \"Hardware Build\" H1 A relationship \"Parent Composition Binary\" to Model M1 A"));
    assertEquals("staticmapping == FALSE && compositionmatrix == TRUE",
        whereOf("add bus \"Hardware Build\" H1 A", "add bus Model M1 A", "add bus Template T1 A",
            "connect bus Model M1 A relationship \"Model Template\" to Template T1 A"));
  }

  @Test
  public void argumentErrorsOfBothPrograms() {
    for (String program : new String[] {"ConfigFilterFactory", "CfgDynFiltering"}) {
      String execute = "execute program " + program + " ";
      assertEquals("Arg rootpath already defined", fail(execute + "init F rootpath P1 rootpath P2"));
      assertEquals("Arg binary already defined", fail(execute + "init F binary B1 binary B2"));
      // Trimmed because this message may carry trailing whitespace.
      assertEquals("Unexpected binary arg without value", fail(execute + "init F binary").trim());
      assertEquals("Unexpected arg: X", fail(execute + "init F X Y"));
      // The space before the colon marks this as the program's own message, not MQLCommand's
      // "Unknown command: ...".
      assertEquals("Unknown command : frobnicate", fail(execute + "frobnicate"));
      // "init" with no session name reads index 1 of a one-element argument array, and that
      // exception's message comes back as the error.
      assertEquals("Index 1 out of bounds for length 1", fail(execute + "init"));
    }
  }

  @Test
  public void initOfAFilterThatExistsReleaseOfOneThatIsGoneAndPrintOfAnUnknownSession() {
    run("execute program ConfigFilterFactory init F1 B1");
    // The factory wraps the error of the failing "add filter"; a second release passes on the
    // "delete filter" error unchanged.
    assertEquals("Unable to add filter F1: filter F1 already exists",
        fail("execute program ConfigFilterFactory init F1 B1"));
    run("execute program ConfigFilterFactory release F1");
    assertEquals("filter F1 does not exist", fail("execute program ConfigFilterFactory release F1"));
    // An unknown session fails with the same message in both programs.
    assertEquals("Config Session not found sessionId=F1", fail("execute program CfgDynFiltering print F1"));
    assertEquals("Config Session not found sessionId=F1", fail("execute program ConfigFilterFactory print F1"));
  }
}
