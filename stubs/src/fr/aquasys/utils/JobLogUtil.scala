// Stand-in for the maker's utilities (fr.aquasys.utils): the injected job log, the same as the bus client's.
package fr.aquasys.utils

class JobLogUtil {
  def log(jobExecutionId: Long, level: String, message: String, code: String): Unit =
    fr.aquasys.rabbitmq.util.JobLogUtil.log(jobExecutionId, level, message, code)
}
