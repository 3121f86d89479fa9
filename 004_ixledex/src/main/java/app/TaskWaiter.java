/*
 * Polls a task until it stops computing, yielding between checks. waitWithTimeout returns false
 * once more than 20000 ms have passed since the start, and true as soon as the task is idle.
 */
package app;

import com.ixledex.io.ParserUtils;
import com.ixledex.threading.Task;

final class TaskWaiter
{
 private static final long TIMEOUT_MS = 20000;
 
 public static <T> boolean waitWithTimeout(Task<T> task)
 {
  final long startTime = System.currentTimeMillis();
  while (task.isComputing()) 
  {
   if (System.currentTimeMillis() - startTime > TIMEOUT_MS) return false;
   ParserUtils.yield();
  }
  return true;
 }
 
 private static <T> void waitUntilDone(Task<T> task)
 {
  while (task.isComputing()) ParserUtils.yield();
 }
 
}
