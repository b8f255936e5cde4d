/*
 * Checks the situation-map jobs, which write one value with its min and max per map and station
 * into situation_maps_resultats. Map 1 covers piezometric stations 1 and 2 with type -1, and map 2
 * covers hydrometric station 5 with type 4. results renders each row as
 * "map:station=value/min/max", with '-' for null, sorted.
 */
package Alerting.controllers.calcul

import Alerting.TestSupport._
import anorm.SqlParser._
import anorm.~
import fr.aquasys.rabbitmq.api.constant.AlertRouting._
import org.junit.Assert._
import org.junit.{Before, Test}

class MapSituationJobsTest {

  @Before def setUp(): Unit = {
    reset()
    exec("insert into situation_maps values (1, 'Nappes', 'piezometry', -1), (2, 'Rivières', 'hydrometry', 4)",
      "insert into situation_maps_stations values (1, 1), (1, 2), (2, 5)",
      "insert into chroniques_brutes values (1, -1, now() - interval '3 day', null, 98), (1, -1, now() - interval '2 day', null, 101)," +
        " (1, -1, now() - interval '1 day', null, 99.5), (1, 4, now(), 3, 200), (1, -1, now() + interval '1 day', null, 300)",
      "insert into chroniques_hydro values (5, 4, now() - interval '1 day', 1.25), (5, 4, now() - interval '2 day', 0.5)")
  }

  def results: List[String] = query("select idmap || ':' || idstation || '=' || coalesce(valeur::text, '-') || '/' || " +
    "coalesce(min::text, '-') || '/' || coalesce(max::text, '-') from situation_maps_resultats order by 1")(str(1))

  @Test def theManualJobCalculatesTheAskedMapsOnly(): Unit = {
    val out = runJob(ALERT_SITUATION_MAP_MANUALLY_CALCULATION, Seq("1", "9"))
    // For station 1, 99.5 is the latest past type -1 row, while min 98 and max 300 include the
    // type -1 row a day ahead; the type 4 row (200) is left out. Station 2 has no measures, so it
    // gets nulls.
    assertEquals(List("1:1=99.5/98/300", "1:2=-/-/-"), results)
    assertTrue(out, out.contains("ERROR [9] Map situation failed : Map situation 9 not found"))
  }

  @Test def theScheduledJobCalculatesEveryMapAndARerunReplacesTheResult(): Unit = {
    runJob(ALERT_SITUATION_MAP_SCHEDULED_CALCULATION, Nil)
    assertEquals(List("1:1=99.5/98/300", "1:2=-/-/-", "2:5=1.25/0.5/1.25"), results)
    exec("insert into chroniques_hydro values (5, 4, now() - interval '1 hour', 2)")
    // The rerun replaces the row instead of adding one: a measure of 2 one hour old becomes the
    // value and the new max.
    runJob(ALERT_SITUATION_MAP_SCHEDULED_CALCULATION, Nil)
    assertEquals(List("1:1=99.5/98/300", "1:2=-/-/-", "2:5=2/0.5/2"), results)
  }
}
