package inferno;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the tests that main code carries: PathSpeedHistory's (over ABoundedHistory) and Inter's (over the
 * geometry library).
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ inferno.data2.PathSpeedHistory.TestSuite.class, inferno.geom.Inter.class })
public class MainCodeTests
{
}
