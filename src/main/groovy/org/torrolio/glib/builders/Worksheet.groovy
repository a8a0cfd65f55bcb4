package org.torrolio.glib.builders

class Worksheet {
  def namedValues = [:]
  def data = []
  def totals = []
  /**
   * Both option flags start false, and the map is mutable so callers can change them.
   */
  def options = ['showItemNumbers': false,'greenbar': false]
}
