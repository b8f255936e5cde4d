// Stand-in for the maker's data library (fr.aquasys.daeau): the job log levels.
package fr.aquasys.daeau.job.model

object JobState {
  final val ERROR = "ERROR"
  final val INFO = "INFO"
  final val WARNING = "WARNING"
  final val SUCCESS = "SUCCESS"
  final val END_DATA = "END_DATA"
}
