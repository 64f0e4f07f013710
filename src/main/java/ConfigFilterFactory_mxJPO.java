import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;
import com.dassault_systemes.vplm.config.utilities.FilterWhereClauseBuilder;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.jsystem.util.Sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class ConfigFilterFactory_mxJPO {

  private final String _PRGM_NAME_CFGDYNFILTERING                       = "CfgDynFiltering";
  /**
   * Read once when the class loads. Any value of the variable, even an empty one, turns off the
   * composition matrix queries for the life of the JVM.
   */
  private static final boolean _DeactivateCompositionMatrixFiltering    = (Sys.getEnv("MX_SKIP_COMPOMATRIX") != null);

  private static final String CountExpression = "COUNT(true)";
  private static final String ModelType = "Model";
  private static final String HardwareBuildType = "Hardware Build";
  private static final String MatrixStar = "*";
  private static final String StaticMappingType = "VPMCfgInstanceConfiguration";


  /*
   * The constructor does nothing; mxMain dispatches on the given args.
   */

	public ConfigFilterFactory_mxJPO (Context context, String[] args) {
	}

  public String mxMain(Context context, String[] args) throws Exception {
    ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "mxMain");
    if (_DeactivateCompositionMatrixFiltering) {
      ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "######################################################################");
      ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "############ COMPOSITION MATRIX COMPUTATION DEACTIVATED    ############");
      ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "######################################################################");
    }
    String mode = "default";

    boolean result = true;
    int i=0;
    String command = null;

    try {

      if (0 == args.length) {
          result &= printAll(context);
      } else {

        while (i < args.length && result)
        {
          command = args[i++];
          if ("init".equalsIgnoreCase(command))
          {
            String filterName = args[i++];
            List<String> rootPaths  = null;
            List<String> binaries   = null;
            String currentArg       = null;

            for (; i < args.length; i++) {
              if ("rootpath".equalsIgnoreCase(args[i])) {
                if (null != rootPaths) {
                  ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
                  throw new MatrixException("Arg rootpath already defined");
                }

                rootPaths = new ArrayList<String>(args.length);
                currentArg = args[i];
              } else if ("binary".equalsIgnoreCase(args[i])) {
                if (null != binaries) {
                  ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
                  throw new MatrixException("Arg binary already defined");
                }

                binaries = new ArrayList<String>();
                currentArg = args[i];
              }
              else if ("mode".equalsIgnoreCase(args[i])){
                i++;
                mode=args[i];
              }
              else {
                if (null != currentArg) {
                  if ("rootpath".equalsIgnoreCase(currentArg)) {
                    rootPaths.add(args[i]);
                  } else if ("binary".equalsIgnoreCase(currentArg)) {
                    binaries.add(args[i]);
                  }
                } else if (3 == args.length || 5 == args.length){
                  binaries = Arrays.asList(args[i]);
                }
                else {
                  ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
                  throw new MatrixException("Unexpected arg: " + args[i]);
                } 
              }
            }
            
            if (null != binaries) {
              // make sure at least one binary is defined
              if (binaries.isEmpty()) {
                ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
                throw new MatrixException("Unexpected binary arg without value");
              }
            }
            result &= init(context, filterName, rootPaths, binaries,mode);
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

          else
          {
            ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);

            //Invalid Request Arguments
            throw new MatrixException("Unknown command : " + command);
          }
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "Wrong number of arguments for command : " + command + " - " + e.toString().trim());
      ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
      throw e;
    }
    ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
    return result ? "TRUE" : "FALSE";

  }


  private boolean isThereAtLeastOneStaticMapping(Context context) throws MatrixException
  {
    String count;
    final String MethodName = "isThereAtLeastOneStaticMapping";
    ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, MethodName);


    boolean atLeastOneStaticMappingExists = false;


    String command = "eval expr $1 on temp query bus $2 $3 $4";
    // The query returns the count as text, so only the exact string "0" means none exist.
    count = MqlUtil.mqlCommand(context, command, true, CountExpression, StaticMappingType, MatrixStar,MatrixStar);
    ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "selectCount on Static Mapping : " + count);

    if (count.equals("0"))
    {

        ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "No VPMCfgInstanceConfiguration in the database, no static mapping");

    }
    else
    {
        ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "There are " + count + " static mapping in the database (VPMCfgInstanceConfiguration)");
        atLeastOneStaticMappingExists = true;
    }


    ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "atLeastOneStaticMappingExists : " + atLeastOneStaticMappingExists);
    ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
    return atLeastOneStaticMappingExists;
  }


  private boolean isThereAtLeastOneCompositionMatrixExists(Context context) throws MatrixException
  {
    String count;
    final String MethodName = "isThereAtLeastOneCompositionMatrixExists";
    ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, MethodName);

    boolean atLeastOneCompositionMatrixExists = false;

    if ( ! _DeactivateCompositionMatrixFiltering)
    {

      String command = "eval expr $1 on temp query bus $2 $3 $4 where $5";
      count = MqlUtil.mqlCommand(context, command , true, CountExpression, HardwareBuildType, MatrixStar,MatrixStar, "from[Parent Composition Binary]==TRUE");
      ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "selectCount Parent Composition Binary on Hardware Builds : " + count);


      if (count.equals("0"))
      {
        ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "No Parent Composition Binary on Hardware Builds in the database, no intra-model composition matrix");

      }
      else
      {
        ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "There are " + count + " Parent Composition Binary on Hardware Builds in the database (intra-model composition matrix)");
        atLeastOneCompositionMatrixExists = true;
      }


      // The Model Template query runs only when no Hardware Build has a Parent Composition Binary.
      // When the env switch is set, both queries are skipped and the result is false.
      if ( ! atLeastOneCompositionMatrixExists)
      {
            command = "eval expr $1 on temp query bus $2 $3 $4 where $5";
            count = MqlUtil.mqlCommand(context, command, true,  CountExpression, ModelType,MatrixStar, MatrixStar, "from[Model Template]==TRUE");
            ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "selectCount Model Template on Model : " + count);

    
            if (count.equals("0"))
            {
      
              ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "No Model Template in the database, no composition matrix at all");
        
            }
            else
            {
              ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "There are " + count + " Model Templates in the database (inter-model composition matrix)");
              atLeastOneCompositionMatrixExists = true;
            }
          }
      }

    ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "AtLeastOneCompositionMatrixExists : " + atLeastOneCompositionMatrixExists);
    ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
    return atLeastOneCompositionMatrixExists;

  }


  /**
   *
   * @param   context   the eMatrix <code>Context</code> object
   * @param   filterName   the session identifier
   * @return true if the method executed
   * @throws Exception if the operation fails
   */

  private boolean init( Context context, String filterName, List<String> rootPaths, List<String> binaries, String mode)
    throws Exception {
    ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "init");
    ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "filterName : " + filterName);

    // One MQL connection serves the program call and the filter creation, and the finally block
    // closes it on every path.
    MQLCommand mql = new MQLCommand();
    mql.open(context);
    try {
      // Both database checks run before the session is created, because they change the where
      // clause built later.
      boolean atLeastOneStaticMappingExists = isThereAtLeastOneStaticMapping(context);
      boolean atLeastOneCompositionMatrixExists = isThereAtLeastOneCompositionMatrixExists(context);


      // This forwards the init to CfgDynFiltering. Empty lists are dropped and mode is not
      // forwarded; mode only affects the where clause.
      List<String> paramList = new ArrayList<String>();
      paramList.add(_PRGM_NAME_CFGDYNFILTERING);
      paramList.add("init");
      paramList.add(filterName);
    
      if ((null != rootPaths) && !rootPaths.isEmpty()) {
        paramList.add("rootpath");
        paramList.addAll(rootPaths);
      }
    
      if ((null != binaries) && !binaries.isEmpty()) {
        paramList.add("binary");
        paramList.addAll(binaries);
      }

      StringBuffer filterExecuteCommand = new StringBuffer("execute program");

      // One placeholder per parameter, e.g. 5 parameters give "execute program $1 $2 $3 $4 $5;".
      for (int j = 1; j <= paramList.size(); j++){
        filterExecuteCommand.append(" $");
        filterExecuteCommand.append(j);
      }
      filterExecuteCommand.append(";");

      if (!mql.executeCommand(context, filterExecuteCommand.toString(), paramList)) {

        ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
        throw new MatrixException("Execute program " + _PRGM_NAME_CFGDYNFILTERING + " init fail: " + mql.getError().trim());
      }

      // This must come after the program call, because %filterId% substitution reads the session
      // that call put into CfgDynFiltering_mxJPO._mapSessions.
      String WhereClause = buildFilterWhereClause(context,filterName, binaries, atLeastOneStaticMappingExists, atLeastOneCompositionMatrixExists,mode);

      ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "[CFG][Factory] Filter Where Clause : " 
         + WhereClause);
      // The filter covers relationships in both directions, for every type.
      if (!mql.executeCommand(context, "add filter $1 appliesto rel both type $2 where $3", filterName, "*", WhereClause)) {
        ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
        throw new MatrixException("Unable to add filter " + filterName + ": " + mql.getError().trim());
      }

      ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
      return true;
    } finally {
      mql.close(context);
    }
  }

	private String buildFilterWhereClause(Context context, String filterName, List<String> binaries,
			boolean atLeastOneStaticMappingExists, boolean atLeastOneCompositionMatrixExists,String mode)
			throws MatrixException {
		String whereClause = FilterWhereClauseBuilder.buildFilterWhereClause(context, filterName, binaries,
				atLeastOneStaticMappingExists, atLeastOneCompositionMatrixExists, mode);
		if (whereClause.contains("%filterId%")) {
			String fid = CfgDynFiltering_mxJPO._mapSessions.get(filterName).getInputFilterId(context);
			// replaceAll reads the pattern as a regex and fid as a replacement string, in which
			// '$' and '\' have special meaning.
			whereClause = whereClause.replaceAll("%filterId%", fid);
		}
    return whereClause;
	}

  private boolean release( Context context, String filterName )
    throws MatrixException {
    ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "release");
    boolean result = true;
    MatrixException me = null;
    MQLCommand mql = new MQLCommand();
    mql.open(context);
    try {
      // The filter deletion below is attempted even if releasing the session fails. If both fail,
      // the first error is the one thrown.
      if (!mql.executeCommand(context, "execute program $1 $2 $3;", _PRGM_NAME_CFGDYNFILTERING, "release", filterName)) {
        ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "Unable to release filter session "+filterName);
        me = new MatrixException(mql.getError().trim());
       }
       if (!mql.executeCommand(context, "delete filter $1;", filterName)) {
        ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "Unable to delete filter "+filterName);
        if (null == me) me = new MatrixException(mql.getError().trim());
       }
       if (null!=me) {
        ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
        throw me;
      }
      ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
      return result;
    } finally {
      mql.close(context);
    }
  }

  private boolean releaseAll(Context context) throws MatrixException {
    ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "releaseAll");

    MQLCommand mql = new MQLCommand();
    mql.open(context);
    try {
      // Every session held by CfgDynFiltering is released, but no filter is deleted here.
      if (!mql.executeCommand(context, "execute program $1 $2;", _PRGM_NAME_CFGDYNFILTERING, "releaseAll")) {
        ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
        throw new MatrixException(mql.getError().trim());
      }
    } finally {
      mql.close(context);
    }
    ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
    return true;
  }

  private boolean print(Context context, String filterName) throws Exception {
    MQLCommand mql = new MQLCommand();
    mql.open(context);
    try {
      if (!mql.executeCommand(context, "execute program $1 $2 $3;", _PRGM_NAME_CFGDYNFILTERING, "print", filterName)) {
        throw new MatrixException(mql.getError().trim());
      }
    } finally {
      mql.close(context);
    }
    return true;
  }

  private boolean printAll(Context context) throws Exception {
    MQLCommand mql = new MQLCommand();
    mql.open(context);
    try {
      if (!mql.executeCommand(context, "execute program $1 $2;", _PRGM_NAME_CFGDYNFILTERING, "printAll")) {
        throw new MatrixException(mql.getError().trim());
      }
    } finally {
      mql.close(context);
    }
    return true;
  }
}
