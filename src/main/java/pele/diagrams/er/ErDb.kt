package pele.diagrams.er

import pele.js.jsReplace
import pele.js.jsTrim

// -- Diagram database ------------------------------------------------------
class ErDb : ErModel {
  /**
   * Fixed diagram kind reported through ErModel.
   */
  override val type: String = "er"
  override var direction: String = "TB"
  override val entities: LinkedHashMap<String, ErEntity> = LinkedHashMap()
  override val relationships: ArrayList<ErRelationship> = ArrayList()
  override val classes: LinkedHashMap<String, ErClassDef> = LinkedHashMap()
  override val subgraphs: ArrayList<ErSubgraph> = ArrayList()
  override var title: String? = null
  override var accTitle: String? = null
  override var accDescr: String? = null
  // Lookup by id used by addRelationship/addCssStyles/setClass
  // to reach a subgraph after it's been pushed into subgraphs.
  private val subgraphLookup = LinkedHashMap<String, ErSubgraph>()
  // IDs already registered as group members.
  // A member can only belong to one subgraph; first-write-wins.
  private val claimed = LinkedHashSet<String>()

  // Register (or update) an entity, returning the existing or newly-created record.
  fun addEntity(name: String, alias: String = ""): ErEntity {
    val existing = entities[name]
    if (existing == null) {
      // The entity count at creation is part of the id, so ids stay unique and reflect insertion
      // order.
      val entity = ErEntity("entity-$name-${entities.size}", name, alias, mutableListOf(), "default", mutableListOf())
      entities[name] = entity
      return entity
    }
    // An alias is only filled in once; a later non-empty alias never overwrites an earlier one.
    if (existing.alias.isEmpty() && alias.isNotEmpty()) existing.alias = alias
    return existing
  }

  // Attach attributes (in reverse order) to an entity,
  // creating it on the fly if necessary.
  fun addAttributes(name: String, attributes: List<ParsedAttribute>) {
    val entity = addEntity(name)
    // Input arrives reversed, so iterating backwards restores declaration order in the entity.
    for (a in attributes.asReversed()) {
      // Null keys and comment are normalised in place on the parsed object before the non-null
      // asserts below.
      if (a.keys == null) a.keys = emptyList()
      if (a.comment == null) a.comment = ""
      entity.attributes.add(ErAttribute(a.type, a.name, a.keys!!, a.comment!!))
    }
  }

  // Add a relationship; subgraph ids are used as-is, other names
  // resolve to (possibly newly created) entity ids.
  fun addRelationship(entA: String, roleA: String, entB: String, relSpec: RelSpec) {
    // A name matching a registered subgraph is used as-is and creates no entity, so subgraphs must
    // be added before relationships that reference them.
    val entityA = if (subgraphLookup.containsKey(entA)) entA else addEntity(entA).id
    val entityB = if (subgraphLookup.containsKey(entB)) entB else addEntity(entB).id
    relationships.add(ErRelationship(entityA, roleA, entityB, relSpec))
  }

  // Set the default chart direction.
  @JvmName("applyDirection")
  fun applyDirection(dir: String) { direction = dir }

  // addCssStyles — apply per-id inline CSS overrides to entities or subgraphs.
  fun addCssStyles(ids: List<String>, styles: List<String>?) {
    // Null styles means nothing to apply; ids are not visited.
    if (styles == null) return
    for (id in ids) {
      val entity = entities[id]
      // An id naming both an entity and a subgraph gets the styles on both.
      if (entity != null) { for (s in styles) entity.cssStyles.add(s) }
      val subgraph = subgraphLookup[id]
      if (subgraph != null) for (s in styles) subgraph.cssStyles.add(s)
    }
  }

  // addClass — register a classDef and its style/textStyle derivatives.
  fun addClass(ids: List<String>, styles: List<String>?) {
    for (id in ids) {
      var cls = classes[id]
      // Class is created even when styles is null, so a bare classDef still registers.
      if (cls == null) { cls = ErClassDef(id, mutableListOf(), mutableListOf()); classes[id] = cls }
      if (styles != null) {
        for (s in styles) {
          // Plain substring test, so "background-color" also produces a text style.
          if (s.contains("color")) cls.textStyles.add(jsReplace(s, "fill", "bgFill"))
          cls.styles.add(s)
        }
      }
    }
  }

  // Apply class references to entities or subgraphs.
  fun setClass(ids: List<String>, classNames: List<String>) {
    for (id in ids) {
      val entity = entities[id]
      if (entity != null) {
        // Each class name is appended with a leading space, so the string grows and duplicates are
        // kept.
        for (name in classNames) entity.cssClasses = "${entity.cssClasses} $name"
      }
      val subgraph = subgraphLookup[id]
      if (subgraph != null) for (name in classNames) subgraph.classes.add(name)
    }
  }

  // -- Subgraph registration -------------------------------------------------

  // addSubGraph — register a subgraph grouping entities under a shared container.
  // IDs of type String are treated as entity/group references (deduplicated,
  // claimed-member check). DirStmt sentinels set the per-group direction override.
  fun addSubGraph(idText: String, list: List<Any>, titleText: String, titleType: String? = null): String {
    val id = jsTrim(idText)
    val seen = LinkedHashSet<String>()
    val members = ArrayList<String>()
    var dir: String? = null
    for (e in list) {
      // Non-string entries are skipped; a later DirStmt overrides an earlier one.
      if (e !is String) { if (e is DirStmt) dir = e.value; continue }
      val eid = jsTrim(e)
      // Blank ids and repeats within this list are dropped after trimming.
      if (eid == "" || seen.contains(eid)) continue
      seen.add(eid)
      // Claim check and stored member use the untrimmed entry, while dedup used the trimmed one.
      if (!claimed.contains(e)) members.add(e)
    }
    // Claims happen after the loop, so an id listed twice here is still added only once.
    for (m in members) claimed.add(m)
    val subgraph = ErSubgraph(
      id, members, jsTrim(titleText), mutableListOf(), mutableListOf(),
      dir, labelType(titleType),
    )
    subgraphs.add(subgraph)
    // Re-adding an id replaces the lookup entry but leaves the earlier subgraph in the list.
    subgraphLookup[id] = subgraph
    return id
  }

  // -- Accessibility ---------------------------------------------------------

  @JvmName("applyAccTitle")
  fun applyAccTitle(text: String) { accTitle = jsReplace(text, RE_LEADING, "") }

  @JvmName("applyAccDescription")
  fun applyAccDescription(text: String) { accDescr = jsReplace(text, RE_INDENT, "\n") }
}
