/*
 * Reads situation maps with a left join, so maps without stations still appear, and folds the
 * one-row-per-station result into MapSituations with their station lists. Results are rewritten
 * inside a transaction.
 */
package Alerting.dao

import javax.inject.Inject

import Alerting.dao.itf.MapSituationDao
import Alerting.model.{MapSituation, MapSituationResult}
import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime
import play.api.db.Database

class AnormMapSituationDao @Inject()(implicit database: Database) extends MapSituationDao {

  /**
   * None selects every map, because coalesce falls back to the row's own id; Some(id) selects only
   * that map.
   */
  private def find(id: Option[Int]): Seq[MapSituation] = database.withConnection { implicit c =>
    SQL"""select m.id, m.nom, m.typestation, m.typeid, s.idstation from situation_maps m
          left join situation_maps_stations s on s.idmap = m.id where m.id = coalesce($id, m.id) order by m.id, s.idstation"""
      .as((int("id") ~ str("nom") ~ str("typestation") ~ int("typeid") ~ SqlParser.get[Option[Int]]("idstation")).map {
        case mapId ~ name ~ stationType ~ typeId ~ station => (MapSituation(mapId, name, stationType, typeId, Nil), station)
      }.*)
      .groupBy(_._1)
      .map { case (map, rows) => map.copy(stations = rows.flatMap(_._2)) }
      .toSeq.sortBy(_.id)
  }

  override def getAll: Seq[MapSituation] = find(None)

  override def get(id: Int): Option[MapSituation] = find(Some(id)).headOption

  /**
   * The delete and the inserts share one transaction, so a failure keeps the old results. The
   * result is the number of inserted rows, 0 for an empty list.
   */
  override def setResults(mapId: Int, results: Seq[MapSituationResult]): Int = database.withTransaction { implicit c =>
    // Every row of one call gets the same calculation date.
    val date = DateTime.now().toDate
    SQL"delete from situation_maps_resultats where idmap = $mapId".executeUpdate()
    results.map(r =>
      SQL"""insert into situation_maps_resultats (idmap, idstation, datemesure, valeur, min, max, datecalcul)
            values ($mapId, ${r.stationId}, ${r.date.map(_.toDate)}, ${r.value}, ${r.min}, ${r.max}, $date)""".executeUpdate()
    ).sum
  }
}
