package example;

import java.util.Arrays;

/**
 * Does the host program's part: calls the library's jobs the way a host would.
 * <pre>
 *   techlog &lt;logcfg.xml&gt; &lt;component&gt;   configure the tech log and write a few records
 *   sources &lt;jdbc url&gt;                     create a small table and read it through a SqlSource
 *   compare                              compare two configuration models, print the changes model
 *   migrate &lt;jdbc url&gt;                     give a small table a new column through the migrator
 * </pre>
 */
public final class Main
{
    private Main()
    {
    }

    public static void main(String[] args) throws Exception
    {
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        switch (args.length == 0 ? "" : args[0])
        {
            case "techlog":
                TechLogExample.run(rest);
                break;
            case "sources":
                SourcesExample.run(rest);
                break;
            case "compare":
                CompareExample.run(rest);
                break;
            case "migrate":
                MigrateExample.run(rest);
                break;
            default:
                System.err.println("usage: techlog <logcfg.xml> <component> | sources <jdbc url> | compare"
                    + " | migrate <jdbc url>");
                System.exit(2);
        }
    }
}
