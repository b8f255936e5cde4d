// Stand-in for the maker's bus client (fr.aquasys.rabbitmq): a job consumer subscribed to a topic pattern.
package fr.aquasys.rabbitmq.api

import fr.aquasys.rabbitmq.domain.JobInput

trait Model {
  def execute(routingKey: String, jobInput: JobInput): Unit
  def getRoutingKey(): String
}
