/*
 * Checks the climatic alert job against the rows of the alerts table its reply is built from. A
 * city whose level matches its threshold opens one event and warns its contacts once, and the
 * city's later absence closes that event with an end mail. setUp empties the database and seeds
 * two cities, code labels, two contacts and a group linking both, so every test starts from the
 * same state.
 */
package Alerting.controllers

import Alerting.TestSupport._
import Alerting.dao.itf.CityAlertDao
import fr.aquasys.rabbitmq.api.constant.AlertRouting.ALERT_CLIMATIC
import org.junit.Assert._
import org.junit.{Before, Test}

class ClimaticAlertJobTest {

  @Before def setUp(): Unit = {
    reset()
    exec("insert into communes values ('75056', 'Paris'), ('69123', 'Lyon')",
      "insert into codes_sandre values ('CLIMATIC.APIC', 0, 'Aucune'), ('CLIMATIC.APIC', 2, 'Intense'), ('CLIMATIC.VIGIECRUE', 1, 'Crue')",
      "insert into contacts values (12, 'Jean', 'jean@x.fr', '0601020304', null, null), (13, 'Marie', 'marie@x.fr', null, '0102', null)",
      "insert into contacts_groupes_liens values (3, 12), (3, 13)")
  }

  /**
   * Builds one job parameter; contacts defaults to the single contact code i12, with email and SMS
   * both on.
   */
  def param(insee: String, apic: Int, contacts: String = "\"i12\"") =
    s"""{"insee":"$insee","apic":$apic,"contacts":[$contacts],"email":true,"sms":true}"""

  /**
   * Open events are those without an end date, listed as insee:level and sorted.
   */
  def openEvents: List[String] = query("select insee || ':' || niveau from evenements_city where enddate is null order by 1")(anorm.SqlParser.str(1))

  @Test def anApicStateStartsOneEventAndItsEndCloses(): Unit = {
    exec("insert into aqua6bo_alertes values ('apic', '75056', '2')")
    val out = runJob(ALERT_CLIMATIC, Seq(param("75056", 2)))
    assertTrue(out, out.contains("to 0601020304: acycliQ by Rivelio : [75056 : Paris] apic - Début d'événement climatique"))
    // A second run on the same state must send no further mail and open no second event.
    runJob(ALERT_CLIMATIC, Seq(param("75056", 2)))
    assertEquals(List("jean@x.fr" -> "[75056]  apic Début d'événement climatique"), mails)
    assertEquals(List("75056:2"), openEvents)

    // Removing the row makes the city absent from the reply, which ends its event.
    exec("delete from aqua6bo_alertes")
    runJob(ALERT_CLIMATIC, Seq(param("75056", 2)))
    assertEquals("[75056] apic Fin d'événement climatique", mails.last._2)
    assertEquals(Nil, openEvents)
  }

  @Test def aPositiveThresholdMeansThisLevelOrWorseAndZeroMeansExactly(): Unit = {
    // Threshold 2 matches level 3 but not level 1; threshold 0 matches only level 0, so level 1 is
    // ignored.
    exec("insert into aqua6bo_alertes values ('apic', '75056', '3'), ('apic', '69123', '1')")
    runJob(ALERT_CLIMATIC, Seq(param("75056", 2), param("69123", 2)))
    assertEquals(List("75056:2"), openEvents)
    // setUp is called again after reset to reseed the tables for the second case.
    reset(); setUp()
    exec("insert into aqua6bo_alertes values ('apic', '75056', '0'), ('apic', '69123', '1')")
    runJob(ALERT_CLIMATIC, Seq(param("75056", 0), param("69123", 0)))
    assertEquals(List("75056:0"), openEvents)
  }

  @Test def aCityMissingFromTheReplyOrAnEmptyReplyClosesOnlyItsOwnEvent(): Unit = {
    exec("insert into aqua6bo_alertes values ('apic', '75056', '2'), ('apic', '69123', '2')")
    runJob(ALERT_CLIMATIC, Seq(param("75056", 2), param("69123", 2)))
    exec("delete from aqua6bo_alertes where insee = '69123'")
    // The parameter order is reversed, and only the absent city's event is closed.
    runJob(ALERT_CLIMATIC, Seq(param("69123", 2), param("75056", 2)))
    assertEquals(List("[69123] apic Fin d'événement climatique"), mails.filter(_._2.contains("Fin")).map(_._2))
    // A third identical run changes nothing: one open event and three mails, two starts and one
    // end.
    runJob(ALERT_CLIMATIC, Seq(param("69123", 2), param("75056", 2)))
    assertEquals(List("75056:2"), openEvents)
    assertEquals(3, mails.size)
    exec("delete from aqua6bo_alertes")
    // An empty reply logs END_DATA with an empty list and closes the last open event.
    val out = runJob(ALERT_CLIMATIC, Seq(param("75056", 2)))
    assertTrue(out, out.contains("END_DATA []  No alert"))
    assertEquals(2, mails.count(_._2.contains("Fin")))
  }

  @Test def contactsArePeopleOrGroups(): Unit = {
    // Codes starting with i give one contact and codes starting with g give all members of a
    // group; contact 13 has a number only in the second phone column, and it is still returned.
    val dao = instance[CityAlertDao]
    assertEquals(Seq("jean@x.fr"), dao.getEmail("i12"))
    assertEquals(Set("jean@x.fr", "marie@x.fr"), dao.getEmail("g3").toSet)
    assertEquals(Set("0601020304", "0102"), dao.getTel("g3").toSet)
  }

  @Test def theEthicSettingSendsThroughTheMailProvider(): Unit = {
    // With sendEthicMail on, mails go through the provider, which prints one line for all the
    // group's addresses, and nothing is recorded in the sent mails table.
    exec("insert into aqua6bo_alertes values ('apic', '75056', '2')", "insert into parametres_sieau values ('sendEthicMail', 'true')")
    val out = runJob(ALERT_CLIMATIC, Seq(param("75056", 2, "\"g3\"")))
    assertTrue(out, out.contains("[MailUtils] to jean@x.fr, marie@x.fr | [75056]  apic Début d'événement climatique"))
    assertEquals(Nil, mails)
  }
}
