// Stand-in for the maker's data library (fr.aquasys.daeau): the contacts' phone numbers (table contacts).
package fr.aquasys.daeau.referentials.contact

import anorm._
import javax.inject.Inject
import play.api.db.Database

class ContactDao @Inject()(implicit database: Database) {
  def getPhoneNumberByIds(ids: Seq[Int]): Seq[String] =
    if (ids.isEmpty) Nil else database.withConnection { implicit c =>
      SQL"select coalesce(telportable, telbureau, telephone) from contacts where codecontact in ($ids)"
        .as(SqlParser.scalar[String].?.*).flatten
    }
}
