/*
 * Runs echo ON 200 times through one ScriptRunner and checks that each run returns 0 and that
 * getOutputMsg gives exactly ON.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScriptRunnerTest {

	@Test
	public void returnsTheWholeOutputOfEachRun() throws Exception {
		ScriptRunner runner = new ScriptRunner();
		for (int i = 0; i < 200; i++) {
			assertEquals(0, runner.runMe("echo ON"));
			assertEquals("ON", runner.getOutputMsg());
		}
	}
}
