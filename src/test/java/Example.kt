import org.junit.runner.RunWith
import org.junit.runners.Suite

/**
 * The start (`mvn -q test -Dtest=Example`): runs every job as its callers do, the host's part included,
 * and prints one line per result.
 */
@RunWith(Suite::class)
@Suite.SuiteClasses(ApiModelOutlineTest::class, FloatWindowTest::class)
class Example
