// Stand-in for the maker's bus client (fr.aquasys.rabbitmq): the routing keys of the bus.
package fr.aquasys.rabbitmq.api.constant

object AlertRouting {
  final val ALERT_PLUVIO = "alert.job.pluvio"
  final val ALERT_HYDRO = "alert.job.hydro"
  final val ALERT_PIEZO = "alert.job.piezo"
  final val ALERT_CLIMATIC = "alert.job.climatic"
  final val ALERT_MODEL_CALCULATION = "alert.job.model.calculation"
  final val ALERT_MODEL_CALCULATION_MANUALLY = "alert.job.model.calculation.manually"
  final val ALERT_SITUATION_MAP_MANUALLY_CALCULATION = "alert.job.situation.map.manually"
  final val ALERT_SITUATION_MAP_SCHEDULED_CALCULATION = "alert.job.situation.map.scheduled"
  final val ALERT_MODEL_TOPIC = "alert.job.#"
  final val ALERT_TEST_MAIL = "alert.rpc.test.mail"
}

object PollutionRouting {
  final val POLLUTION_ACTIVITIES_FROM_PARAMETER = "pollution.rpc.activities.from.parameter"
  final val POLLUTION_PARAMETERS_FROM_ACTIVITY = "pollution.rpc.parameters.from.activity"
  final val POLLUTION_FROM_PARAMS = "pollution.rpc.from.params"
}

object MailRouting {
  final val MAIL_SEND = "mail.rpc.send"
}

object StationRouting {
  final val STATION_LEVEL_MIN_MAX_STATS = "station.rpc.level.min.max.stats"
}

object PiezometryRouting {
  final val PIEZOMETER_MODEL_METEO_NAPPES_ID_READ = "piezometry.rpc.model.meteo.nappes.id.read"
}
