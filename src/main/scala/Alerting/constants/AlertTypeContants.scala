package Alerting.constants

object AlertTypeContants {
  // Results of the DAOs' checkMeasure
  final val ALERT = "ALERT"
  final val NO_ALERT = "NO_ALERT"
  final val NOTHING = "NOTHING"
  // Values of JobInput.alertTypes
  final val ALERT_EMAIL = "email"
  final val ALERT_SMS = "sms"
  // Values of TestMailInput.testType
  final val TEST_THRESHOLD_OVERFLOW = "thresholdOverflow"
  final val TEST_DATA_MISSING = "dataMissing"
}
