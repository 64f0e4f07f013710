/*
 * Dispatches MQL program arguments to per-filter configuration sessions held in a static
 * concurrent map that is shared by every instance in the JVM, so sessions outlive a single call.
 * mxMain reads the args as a sequence of commands, each consuming its own following arguments. The
 * init command creates or reuses the session for a filter name and initializes it. The run, print,
 * release and releaseAll commands then act on the stored sessions, so init must come first for a
 * name before run or print. Otherwise getSession throws.
 */
import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;
import com.dassault_systemes.vplm.config.cfgdyn.CfgDynConfigSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

public class CfgDynFiltering_mxJPO
{

	/**
	 * Keyed by filter name. Because ConcurrentHashMap rejects null keys, a null filter name fails
	 * on lookup with a NullPointerException.
	 */
	protected static Map<String, CfgDynConfigSession > _mapSessions = new ConcurrentHashMap<String, CfgDynConfigSession> ();

	/*
	 * Launched through the MQL "execute program" command; mxMain then
	 * dispatches on the given args.
	 */

	public CfgDynFiltering_mxJPO( Context context, String[] args )
	{
	}

	public String mxMain( Context context, String[] args ) throws Exception
	{

		ConfigTrace.TraceIn("CfgDynFiltering", "mxMain");
		boolean result = true;
		int i=0;
		String command = null;

		try
		{
			// With no arguments every stored session is printed and "TRUE" is returned.
			if (0 == args.length) {
				result &= printAll(context);
			} else {
				// Stops at the first command returning false; the remaining commands are skipped
				// and "FALSE" is returned.
				while (i < args.length && result)
				{
					command = args[i++];
					if ("init".equalsIgnoreCase(command))
					{
						// init swallows every argument after the filter name, so it must be the
						// last command in a call. Example: "init F rootpath a b binary c" gives
						// rootPaths [a, b] and binaries [c].
						String filterName = args[i++];

						List<String> rootPaths	= null;
						List<String> binaries	= null;
						String currentArg		= null;

						for (; i < args.length; i++) {
							if ("rootpath".equalsIgnoreCase(args[i])) {
								if (null != rootPaths) {
									ConfigTrace.TraceOut("CfgDynFiltering");
									throw new MatrixException("Arg rootpath already defined");
								}

								rootPaths = new ArrayList<String>(args.length);
								currentArg = args[i];
							} else if ("binary".equalsIgnoreCase(args[i])) {
								if (null != binaries) {
									ConfigTrace.TraceOut("CfgDynFiltering");
									throw new MatrixException("Arg binary already defined");
								}

								binaries = new ArrayList<String>();
								currentArg = args[i];
							} else {
								// A value appearing before any rootpath or binary keyword is
								// rejected.
								if (null != currentArg) {
									if ("rootpath".equalsIgnoreCase(currentArg)) {
										rootPaths.add(args[i]);
									} else if ("binary".equalsIgnoreCase(currentArg)) {
										binaries.add(args[i]);
									}
								} else {
									ConfigTrace.TraceOut("CfgDynFiltering");
									throw new MatrixException("Unexpected arg: " + args[i]);
								}
							}
						}
						
						// A keyword that never appears leaves its list null. "rootpath" with no
						// values gives an empty list and is accepted, while "binary" with no
						// values is an error.
						if (null != binaries) {
							// make sure at least one binary is defined
							if (binaries.isEmpty()) {
								ConfigTrace.TraceOut("CfgDynFiltering");
								throw new MatrixException("Unexpected binary arg without value ");
							}
						}

						result &= init(context, filterName, rootPaths, binaries);
					}
					else if ("run".equalsIgnoreCase(command))
					{
						// run takes exactly eight positional values: filter name, oid, fromRel,
						// direction, useFilter, bufferfrom, bid and objtype. Java evaluates the
						// arguments left to right, so i advances in parameter order.
						result &= run(context, args[i++], args[i++], args[i++],
											   args[i++], args[i++], args[i++],
											   args[i++], args[i++]);
					}
					else if ("release".equalsIgnoreCase(command))
					{
						result &= release(context, args[i++]);
					}
					else if ("releaseAll".equalsIgnoreCase(command))
					{
						result &= releaseAll(context);
					}
					else if ("print".equalsIgnoreCase(command))
					{
						result &= print(context, args[i++]);
					}
					else if ("printAll".equalsIgnoreCase(command))
					{
						result &= printAll(context);
					}
					else if ("log".equalsIgnoreCase(command))
					{
						// the log status argument is consumed but not used
						String status = args[i++];
					}
					else
					{
						ConfigTrace.TraceOut("CfgDynFiltering");

						//Invalid Request Arguments
						throw new MatrixException("Unknown command : " + command);
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// Too few arguments surface as this exception; command still names the command being
			// parsed, and the exception is rethrown after tracing.
			ConfigTrace.Trace("CfgDynFiltering", "Wrong number of arguments for command : " + command + " - " + e.toString().trim());
			ConfigTrace.TraceOut("CfgDynFiltering");
			throw e;
		}
		ConfigTrace.TraceOut("CfgDynFiltering");
		return result ? "TRUE" : "FALSE";
	}

	private CfgDynConfigSession getSession(Context context, String filterName) throws Exception
	{
		return getSession(context, filterName, true);
	}

	/**
	 * With required false a missing session yields null instead of an exception, which lets
	 * release ignore unknown names.
	 */
	private CfgDynConfigSession getSession(Context context, String filterName, boolean required) throws Exception
	{
		CfgDynConfigSession cfgDynSession = _mapSessions.get(filterName);
		if (null == cfgDynSession && required)
			throw new MatrixException("Config Session not found sessionId=" + filterName);
		return cfgDynSession;

	}

	private CfgDynConfigSession createSession(Context context, String filterName) throws Exception
	{
		// An existing session is reused, so a second init on the same name re-initializes that
		// session rather than replacing it.
		CfgDynConfigSession cfgDynSession = _mapSessions.get(filterName);
		if (null == cfgDynSession) {
			cfgDynSession = new CfgDynConfigSession(context,filterName);
			_mapSessions.put(filterName, cfgDynSession);
		}
		return cfgDynSession;
	}
	private boolean init(Context context, String filterName
						, List<String> rootPaths
						, List<String> binaries
						) throws Exception
	{
		ConfigTrace.TraceIn("CfgDynFiltering", "init");
		ConfigTrace.Trace("CfgDynFiltering", "sessionId : " + filterName);
		createSession(context, filterName).init(context, rootPaths, binaries);
		ConfigTrace.TraceOut("CfgDynFiltering");
		return true;
	}

	private boolean release(Context context, String filterName) throws Exception
	{
		ConfigTrace.TraceIn("CfgDynFiltering", "release");
		ConfigTrace.Trace("CfgDynFiltering", "sessionId : " + filterName);
		CfgDynConfigSession cfgDynSession = getSession(context, filterName, false);
		if (null != cfgDynSession) {
			// The session's filters are released before its entry is dropped from the map.
			cfgDynSession.releaseAllCfgFilters(context);
			_mapSessions.remove(filterName);
		}
		ConfigTrace.TraceOut("CfgDynFiltering");
		return true;
	}

	private boolean releaseAll(Context context) throws Exception
	{
		ConfigTrace.TraceIn("CfgDynFiltering", "releaseAll");
		// Every session releases its filters before the whole map is cleared.
		for (CfgDynConfigSession cfgDynSession : _mapSessions.values()) {
			cfgDynSession.releaseAllCfgFilters(context);
		}
		_mapSessions.clear();
		ConfigTrace.TraceOut("CfgDynFiltering");
		return true;
	}


	private boolean buffer(Context context, String filterName, String oid,String fromRel, String sDir,String bid,String objtype) throws Exception
	{
		ConfigTrace.TraceIn("CfgDynFiltering", "buffer");
		getSession(context, filterName).buffer(context, oid, fromRel, sDir,bid ,objtype);
		ConfigTrace.TraceOut("CfgDynFiltering");
		return true;
	}

	private boolean applyFilter(Context context, String filterName, String oid,String fromRel, String sDir,String bid,String objtype) throws Exception
	{
		ConfigTrace.TraceIn("CfgDynFiltering", "applyFilter");
		ConfigTrace.Trace("CfgDynFiltering", "sessionId : " + filterName);
		boolean res = getSession(context, filterName).applyFilter(context, oid, fromRel, sDir,bid ,objtype);
		ConfigTrace.TraceOut("CfgDynFiltering");
		return res;
	}

	private boolean applyFilterER(Context context, String filterName, String oid,String fromRel, String sDir) throws Exception
	{
		ConfigTrace.TraceIn("CfgDynFiltering", "applyFilterER");
		ConfigTrace.Trace("CfgDynFiltering", "sessionId : " + filterName);
		boolean res = getSession(context, filterName).applyFilterER(context, oid, fromRel, sDir);
		ConfigTrace.TraceOut("CfgDynFiltering");
		return res;
	}

	private boolean run(Context context, String filterName
						, String oid,String fromRel, String sDir, String useFilter, String bufferfrom
						, String bid, String objtype) throws Exception
	{
		ConfigTrace.TraceIn("CfgDynFiltering", "run");
		ConfigTrace.Trace("CfgDynFiltering", "sessionId : " + filterName);
		boolean res = false;
		// useFilter "true" takes precedence and bufferfrom is then ignored. Any other text, such
		// as "yes", counts as false, so both "false" values lead to buffer.
		if (useFilter.equalsIgnoreCase("true"))
			res = applyFilter(context, filterName, oid,fromRel, sDir,bid,objtype);
		else {
			if (bufferfrom.equalsIgnoreCase("true"))
				res = applyFilterER(context, filterName, oid,fromRel, sDir);
			else
				res = buffer(context, filterName, oid,fromRel, sDir,bid,objtype);
		}
		ConfigTrace.TraceOut("CfgDynFiltering");
		return res;
	}

	/**
	 * Requires an existing session. printAll, by contrast, quietly prints nothing when the map is
	 * empty.
	 */
	private boolean print(Context context, String filterName) throws Exception {
		getSession(context, filterName).print(context);
		return true;
	}

	private boolean printAll(Context context) throws Exception {
		for (CfgDynConfigSession cfgDynSession : _mapSessions.values()) {
			cfgDynSession.print(context);
		}
		return true;
	}

}
