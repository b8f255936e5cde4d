// Stand-in for the maker's bus client (fr.aquasys.rabbitmq): the worker's log, on the standard error.
package fr.aquasys.rabbitmq.util

class LogUtil {
  def error(message: String): Unit = System.err.println(s"[ERROR] $message")
  def printError(e: Throwable): Unit = { error(String.valueOf(e.getMessage)); e.printStackTrace() }
}
