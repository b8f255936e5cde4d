/*
 * Declares the city alert event store, which looks up, opens and closes events and fetches email
 * and phone contacts by code. Guice binds it to AnormCityDao by default.
 */
package Alerting.dao.itf

import Alerting.dao.AnormCityDao
import Alerting.model.EventCity
import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormCityDao])
trait CityAlertDao {
  def getEvent(code: Int, typeEvent: String, seuil: Int): Option[EventCity]
  def createEvent(city: String, niveau: Int, jobId: Long, typeEvt: String): Int
  def closeEvent(code: Int): Int
  def getEmail(code: String): Seq[String]
  def getTel(code: String): Seq[String]
}
