// Stand-in for the maker's bus client (fr.aquasys.rabbitmq): the job log, printed by the worker.
package fr.aquasys.rabbitmq.util

object JobLogUtil {
  final val ERROR = "ERROR"
  final val INFO = "INFO"
  final val WARNING = "WARNING"

  def log(jobExecutionId: Long, level: String, message: String, code: String): Unit =
    println(s"[job $jobExecutionId] $level [$code] $message")
}
