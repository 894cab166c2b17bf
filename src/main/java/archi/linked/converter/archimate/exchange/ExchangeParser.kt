/*
 * Reads an ArchiMate Exchange XML document into an ExchangeModel by buffering the whole input and
 * streaming it four times with StAX event readers, each pass picking out one concern. The first
 * pass collects property definition names and currency-typed definitions, which the element,
 * relationship, view and model-property readers then use to resolve property keys and amounts.
 * Another pass gathers elements, relationships and optional views while tracking which section
 * container is open; a third takes the model's own names, documentation and properties by tree
 * depth; the last rebuilds the organization folder tree. Each helper consumes events up to and
 * including its element's end tag, so the calling loop never sees that end event.
 */
package archi.linked.converter.archimate.exchange

import java.io.ByteArrayInputStream
import java.io.InputStream
import javax.xml.namespace.QName
import javax.xml.stream.XMLEventReader
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.events.StartElement

/**
 * Parses an ArchiMate Exchange Format document with a StAX event reader.
 *
 * <p>Supports:
 * <ul>
 *   <li>model metadata ({@code <name>}, {@code <documentation>} and model
 *       {@code <property>} values, keys resolved via propertyDefinitionRef-&gt;name)</li>
 *   <li>elements (name, doc, type from xsi:type, properties)</li>
 *   <li>relationships (source/target/accessType, name, doc, properties)</li>
 *   <li>optional views (diagrams/views) with diagram objects and
 *       connections</li>
 *   <li>the organization folder tree</li>
 * </ul>
 */
object ExchangeParser {

    /**
     * Namespace of the xsi:type attribute, from which xsiTypeLocal takes the element,
     * relationship, view and node types.
     */
    private const val XSI_NS = "http://www.w3.org/2001/XMLSchema-instance"
    /**
     * Namespace of the xml:lang attribute read by parseLangString and parseProperty.
     */
    private const val XML_NS = "http://www.w3.org/XML/1998/namespace"

    /**
     * Parse an Exchange document into the internal linked-data-oriented model.
     *
     * @param includeViews whether to extract diagrams/views (default: false).
     */
    fun parse(input: InputStream, includeViews: Boolean = false): ExchangeModel {
        // The stream is read fully into memory once, because each of the four passes below needs
        // its own fresh reader from the start of the document; an XMLEventReader cannot be
        // rewound.
        val bytes = input.readBytes()
        // Property definitions are parsed first, since the model pass and the model-own pass
        // resolve property keys and currency types through them.
        val propertyDefinitions = parsePropertyDefinitions(ByteArrayInputStream(bytes))
        val model = parseModel(ByteArrayInputStream(bytes), includeViews, propertyDefinitions)
        val own = parseModelOwn(ByteArrayInputStream(bytes), propertyDefinitions)
        val (folders, folderTree) = parseFolders(ByteArrayInputStream(bytes))
        // Model names come from the depth-aware pass when it found any; otherwise the first name
        // or label that parseModel found outside any section becomes a one-item list, and if that
        // is null too the list is empty.
        val names = if (own.names.isNotEmpty()) own.names
                    else listOfNotNull(model.name)
        // parseModel supplies the identifier, elements, relationships and views; copy overlays the
        // folder data and the model's own texts and properties.
        return model.copy(
            folders = folders,
            folderTree = folderTree,
            names = names,
            documentations = own.documentations,
            properties = own.properties
        )
    }

    /** Non-empty texts, at most one per language (case-insensitive). */
    private class LangTexts {
        /**
         * Lower-cased languages already taken; a missing language shares one key, so only one
         * untagged text is kept.
         */
        private val seen = HashSet<String>()
        val texts = mutableListOf<LangString>()
        fun add(ls: LangString) {
            // Emptiness is checked before the language is recorded, so an empty text does not use
            // up its language: for an empty text tagged en followed by "Hello" tagged EN, the
            // second is kept. A later text in a language already seen, such as a second fr name,
            // is dropped.
            if (ls.value.isNotEmpty() && seen.add(ls.lang?.lowercase() ?: "")) texts.add(ls)
        }
    }

    /**
     * Result of parseModelOwn: the model's own names, documentation texts and property values.
     */
    private class ModelOwn(
        val names: List<LangString>,
        val documentations: List<LangString>,
        val properties: List<ExchangePropertyValue>
    )

    /**
     * Walks the document and returns the model's own texts (depth-2
     * name/documentation — the model root sits at depth 1, so deeper
     * element and relationship names are excluded) and the depth-3
     * &lt;property&gt; values of the depth-2 &lt;properties&gt; block.
     */
    private fun parseModelOwn(input: InputStream, propertyDefinitions: PropertyDefinitions): ModelOwn {
        val reader = applySecureDefaults(XMLInputFactory.newInstance()).createXMLEventReader(input)
        val names = LangTexts()
        val documentations = LangTexts()
        val properties = mutableListOf<ExchangePropertyValue>()
        /**
         * Element nesting level of the current start element; the root is 1, so the model's direct
         * children are at 2.
         */
        var depth = 0
        /**
         * True only while inside the model's depth-2 properties block, so property elements of
         * elements and relationships at deeper levels are not taken.
         */
        var inOwnProperties = false

        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement()) {
                val start = event.asStartElement()
                // Incremented before the checks, so a direct child of the root is matched at depth
                // 2 whatever the root is called.
                depth += 1
                val local = start.name.localPart
                // The parse helpers consume the matching end element, so the depth is restored here.
                when {
                    depth == 2 && local == "name" -> {
                        names.add(parseLangString(reader, start, local))
                        depth -= 1
                    }
                    depth == 2 && local == "documentation" -> {
                        documentations.add(parseLangString(reader, start, local))
                        depth -= 1
                    }
                    // The flag is cleared when any depth-2 element closes, which includes this
                    // properties block.
                    depth == 2 && local == "properties" ->
                        inOwnProperties = true
                    depth == 3 && inOwnProperties && local == "property" -> {
                        properties.add(parseProperty(reader, start, propertyDefinitions))
                        depth -= 1
                    }
                }
            } else if (event.isEndElement()) {
                // Checked before the decrement: an end event seen at depth 2 closes a direct child
                // of the root, such as properties, and so ends the own-properties region.
                if (depth == 2) inOwnProperties = false
                depth -= 1
            }
        }
        return ModelOwn(names.texts, documentations.texts, properties)
    }

    /**
     * Folder being built while its item is open in parseFolders; members are added as referencing
     * items are met, children as labelled nested items close, and names starts with the label
     * itself so that later language variants follow it.
     */
    private class OpenFolder(
        val label: LangString,
        val identifier: String? = null
    ) {
        val children = mutableListOf<ExchangeFolder>()
        val members = mutableListOf<String>()
        /**
         * Seeded with the primary label; an empty label is not added, and a later label in the
         * same language is dropped by LangTexts.
         */
        val names = LangTexts().also { it.add(label) }
    }

    /**
     * Either name opens and closes the region in which item and label elements are read as
     * folders.
     */
    private val ORGANIZATION_ELEMENTS = setOf("organizations", "organization")

    /**
     * Walks the document's organization tree tracking per folder the
     * direct members, nested children and label lang variants, returning
     * (a) an element id → folder path map (enclosing item labels joined
     * by "/") and (b) the root folders with their nested trees.
     */
    private fun parseFolders(
        input: InputStream
    ): Pair<Map<String, String>, List<ExchangeFolder>> {
        val reader = applySecureDefaults(XMLInputFactory.newInstance()).createXMLEventReader(input)
        // Maps each referenced id to its folder path; insertion order is kept, and a repeated
        // reference overwrites the earlier path.
        val result = LinkedHashMap<String, String>()
        var inOrganizations = false
        // Labels of the open items, outermost first; a referencing item pushes an empty entry.
        val pathStack = ArrayDeque<String>()
        // Kept in step with pathStack, one OpenFolder per open item, so both are pushed and popped
        // together.
        val folderStack = ArrayDeque<OpenFolder>()
        val roots = mutableListOf<ExchangeFolder>()

        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement()) {
                val start = event.asStartElement()
                val local = start.name.localPart
                if (local in ORGANIZATION_ELEMENTS) {
                    inOrganizations = true
                } else if (local == "item") {
                    if (inOrganizations) {
                        // The reference is found under identifierRef or identifierref; its
                        // presence makes the item a pointer to a model element instead of a
                        // folder.
                        val ref = refAttr(start, "identifierRef")
                        if (ref != null) {
                            // Folder path: labels of the enclosing items.
                            if (pathStack.isNotEmpty()) {
                                // Example: a reference inside items labelled "Business" and then
                                // "Actors" maps to "Business/Actors"; a reference directly in the
                                // organization region, with no enclosing item, gets no entry.
                                result[ref] = pathStack.joinToString("/")
                            }
                            // The reference becomes a direct member of the innermost open folder,
                            // if there is one.
                            folderStack.lastOrNull()?.members?.add(ref)
                            // unlabeled placeholder, never turned into a folder
                            pathStack.addLast("")
                            folderStack.addLast(OpenFolder(LangString("")))
                        } else {
                            // A blank identifier is stored as null.
                            val identifier = attr(start, "identifier")?.trim()?.ifEmpty { null }
                            // readItemLabel consumes events up to the first label's end tag, so
                            // that label is not seen again by this loop.
                            val label = readItemLabel(reader)
                            pathStack.addLast(label.value)
                            folderStack.addLast(OpenFolder(label, identifier))
                        }
                    }
                } else if (local == "label" && inOrganizations) {
                    // Further label (e.g. another language) of the current folder.
                    val label = parseLangString(reader, start, "label")
                    // Only labelled folders take extra labels; the placeholder of a referencing
                    // item has an empty label and is skipped.
                    folderStack.lastOrNull()?.takeIf { it.label.value.isNotEmpty() }
                        ?.names?.add(label)
                }
            } else if (event.isEndElement()) {
                val end = event.asEndElement()
                val local = end.name.localPart
                if (local in ORGANIZATION_ELEMENTS) {
                    inOrganizations = false
                } else if (local == "item" && inOrganizations && pathStack.isNotEmpty()) {
                    pathStack.removeLast()
                    val open = folderStack.removeLast()
                    val label = open.label.value
                    // only labeled items become folders; unlabeled ones are dropped
                    if (label.isNotEmpty()) {
                        // The folder id joins the slugs of the ancestor labels and this label with
                        // "--": under "Business" and "Actors & Roles", the label "Main Unit" gives
                        // "business--actors-roles--main-unit", while a root folder labelled "Main
                        // Unit" gives "main-unit".
                        val idPath = (pathStack.joinToString("--") { it.slugify() } +
                            (if (pathStack.isEmpty()) "" else "--") + label.slugify())
                        // names.texts.drop(1) removes the primary label, which OpenFolder put
                        // first, leaving only its other language variants.
                        val folder = ExchangeFolder(idPath, label, open.children,
                            open.members, open.label.lang, open.names.texts.drop(1),
                            open.identifier)
                        // After the pop, the last open folder is the parent; with none left, the
                        // folder is a root.
                        val parent = folderStack.lastOrNull()
                        if (parent == null) {
                            roots.add(folder)
                        } else {
                            parent.children.add(folder)
                        }
                    }
                }
            }
        }
        return result to roots
    }

    /** Lower-case slug: runs of non-alphanumerics become '-', outer dashes removed. */
    private fun String.slugify(): String =
        lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    /**
     * Reads the first `<label>` of an `<item>` (xml:lang goes to the
     * LangString), stopping at the first child item or the end of the
     * `<item>`.
     */
    private fun readItemLabel(reader: XMLEventReader): LangString {
        while (reader.hasNext()) {
            val event = reader.nextEvent()
            // parseLangString consumes the label's end tag, leaving the reader inside the item for
            // the caller's loop.
            if (event.isStartElement() && event.asStartElement().name.localPart == "label") {
                return parseLangString(reader, event.asStartElement(), "label")
            }
            // nested item appears before any label → labelless
            if (event.isStartElement() && event.asStartElement().name.localPart == "item") {
                return LangString("")
            }
            if (event.isEndElement() && event.asEndElement().name.localPart == "item") {
                return LangString("")
            }
        }
        // Reached only when the document ends first.
        return LangString("")
    }

    /**
     * Definition identifier to resolved name, plus the identifiers typed currency; a definition
     * without a usable name has no entry in names but can still be a currency.
     */
    private class PropertyDefinitions(
        val names: Map<String, String>,
        val currencies: Set<String>
    )

    private fun parsePropertyDefinitions(input: InputStream): PropertyDefinitions {
        val reader = XMLInputFactory.newInstance().run { applySecureDefaults(this) }
            .createXMLEventReader(input)
        val names = LinkedHashMap<String, String>()
        val currencies = LinkedHashSet<String>()
        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement() &&
                event.asStartElement().name.localPart == "propertyDefinition") {
                val start = event.asStartElement()
                // Definitions lacking both identifier and id are skipped entirely.
                val id = attr(start, "identifier") ?: attr(start, "id")
                if (id != null) {
                    // The type test is exact after trimming: "currency" matches, "Currency" does
                    // not.
                    if (attr(start, "type") == "currency") currencies.add(id)
                    // Consumes the definition up to its end tag, so its inner name elements are
                    // not revisited by this loop.
                    parsePropertyDefinitionName(reader)?.let { names[id] = it }
                }
            }
        }
        return PropertyDefinitions(names, currencies)
    }

    /**
     * Reads the trimmed text of the last {@code <name>} of a {@code <propertyDefinition>},
     * stopping at its end element.
     */
    private fun parsePropertyDefinitionName(reader: XMLEventReader): String? {
        var found: String? = null
        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement()) {
                if (event.asStartElement().name.localPart == "name") {
                    // Each name overwrites the previous one, so with several language variants the
                    // last wins; a blank last name resets the result to null.
                    found = readSimpleText(reader, "name").trim().ifEmpty { null }
                }
            } else if (event.isEndElement() &&
                event.asEndElement().name.localPart == "propertyDefinition") {
                break
            }
        }
        return found
    }

    private fun parseModel(
        input: InputStream,
        includeViews: Boolean,
        propertyDefinitions: PropertyDefinitions
    ): ExchangeModel {
        val reader = XMLInputFactory.newInstance().run { applySecureDefaults(this) }
            .createXMLEventReader(input)

        var modelId: String? = null
        var modelName: LangString? = null
        val elements = mutableListOf<ExchangeElement>()
        val relationships = mutableListOf<ExchangeRelationship>()
        val views = mutableListOf<ExchangeView>()

        // Which container is open; element, relationship and view starts are only parsed inside
        // their own container, and the model name only outside all of them.
        var section = Section.NONE

        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement()) {
                val start = event.asStartElement()
                val local = start.name.localPart
                when (local) {
                    "model" -> modelId = attr(start, "identifier") ?: attr(start, "id")
                    "name", "label" -> if (modelName == null && section == Section.NONE) {
                        // Only the first name or label met while no section is open is kept; later
                        // ones are ignored by this pass.
                        modelName = parseLangString(reader, start, local)
                    }
                    "elements" -> section = Section.ELEMENTS
                    "element" -> if (section == Section.ELEMENTS) {
                        // parseElement consumes through the element's end tag, so its nested name,
                        // documentation and property tags never reach this loop.
                        elements.add(parseElement(reader, start, propertyDefinitions))
                    }
                    "relationships" -> section = Section.RELATIONSHIPS
                    "relationship" -> if (section == Section.RELATIONSHIPS) {
                        relationships.add(parseRelationship(reader, start, propertyDefinitions))
                    }
                    "diagrams", "views" -> section = if (includeViews) Section.VIEWS else Section.NONE
                    "diagram", "view" -> if (section == Section.VIEWS && includeViews) {
                        // With includeViews false the views and diagrams containers leave the
                        // section at NONE, so no view or diagram is parsed.
                        views.add(parseView(reader, start, propertyDefinitions))
                    }
                }
            } else if (event.isEndElement()) {
                // Closing a section container returns to NONE.
                when (event.asEndElement().name.localPart) {
                    "elements", "relationships", "diagrams", "views" -> section = Section.NONE
                }
            }
        }

        return ExchangeModel(
            modelId = modelId,
            name = modelName,
            elements = elements,
            relationships = relationships,
            views = views
        )
    }

    private fun parseElement(
        reader: XMLEventReader,
        start: StartElement,
        propertyDefinitions: PropertyDefinitions
    ): ExchangeElement {
        // Throws IllegalArgumentException when neither identifier nor id is present and non-blank.
        val id = requireAttr(start, "identifier", "id")
        val type = xsiTypeLocal(start)
        val names = LangTexts()
        val documentations = LangTexts()
        val properties = mutableListOf<ExchangePropertyValue>()

        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement()) {
                val elem = event.asStartElement()
                val local = elem.name.localPart
                when (local) {
                    "name", "label" -> names.add(parseLangString(reader, elem, local))
                    "documentation" -> documentations.add(parseLangString(reader, elem, "documentation"))
                    "property" -> properties.add(parseProperty(reader, elem, propertyDefinitions))
                }
            } else if (event.isEndElement()) {
                val end = event.asEndElement()
                // The nested helpers consume their own end tags, so the first element end tag seen
                // here closes this element.
                if (end.name.localPart == "element") break
            }
        }

        // The first kept text is the primary name or documentation; names and documentations hold
        // at most one text per language.
        return ExchangeElement(
            id = id,
            type = type,
            name = names.texts.firstOrNull(),
            documentation = documentations.texts.firstOrNull(),
            properties = properties,
            names = names.texts,
            documentations = documentations.texts
        )
    }

    private fun parseRelationship(
        reader: XMLEventReader,
        start: StartElement,
        propertyDefinitions: PropertyDefinitions
    ): ExchangeRelationship {
        val id = requireAttr(start, "identifier", "id")
        val type = xsiTypeLocal(start)
        // Source is looked up as source, then sourceRef, then sourceElementRef; error throws
        // IllegalStateException naming the relationship when all are missing or blank.
        val source = refAttr(start, "source", "sourceRef", "sourceElementRef")
            ?: error("Relationship $id is missing source attribute (source|sourceRef|sourceElementRef)")
        val target = refAttr(start, "target", "targetRef", "targetElementRef")
            ?: error("Relationship $id is missing target attribute (target|targetRef|targetElementRef)")
        // accessType and modifier stay null when absent or blank.
        val accessType = attr(start, "accessType")
        val modifier = attr(start, "modifier")
        val names = LangTexts()
        val documentations = LangTexts()
        val properties = mutableListOf<ExchangePropertyValue>()

        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement()) {
                val elem = event.asStartElement()
                val local = elem.name.localPart
                when (local) {
                    "name", "label" -> names.add(parseLangString(reader, elem, local))
                    "documentation" -> documentations.add(parseLangString(reader, elem, "documentation"))
                    "property" -> properties.add(parseProperty(reader, elem, propertyDefinitions))
                }
            } else if (event.isEndElement()) {
                val end = event.asEndElement()
                if (end.name.localPart == "relationship") break
            }
        }

        return ExchangeRelationship(
            id = id,
            type = type,
            source = source,
            target = target,
            name = names.texts.firstOrNull(),
            documentation = documentations.texts.firstOrNull(),
            properties = properties,
            accessType = accessType,
            modifier = modifier,
            names = names.texts,
            documentations = documentations.texts
        )
    }

    private fun parseView(
        reader: XMLEventReader,
        start: StartElement,
        propertyDefinitions: PropertyDefinitions
    ): ExchangeView {
        // Throws IllegalArgumentException when the view has neither identifier nor id.
        val id = requireAttr(start, "identifier", "id")
        val type = xsiTypeLocal(start)
        val names = LangTexts()
        val documentations = LangTexts()
        val properties = mutableListOf<ExchangePropertyValue>()
        val nodes = mutableListOf<ExchangeViewNode>()
        val connections = mutableListOf<ExchangeViewConnection>()

        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement()) {
                val elem = event.asStartElement()
                val local = elem.name.localPart
                when (local) {
                    "name", "label" -> names.add(parseLangString(reader, elem, local))
                    "documentation" -> documentations.add(parseLangString(reader, elem, "documentation"))
                    "property" -> properties.add(parseProperty(reader, elem, propertyDefinitions))
                    "element", "node" -> nodes.addAll(parseViewNodeRecursive(reader, elem))
                    "connection", "relationship" -> connections.add(parseViewConnection(reader, elem))
                }
            } else if (event.isEndElement()) {
                val end = event.asEndElement()
                // The view ends at the end tag matching its own start name, view or diagram.
                if (end.name.localPart == start.name.localPart) break
            }
        }

        return ExchangeView(
            id = id,
            type = type,
            name = names.texts.firstOrNull(),
            documentation = documentations.texts.firstOrNull(),
            properties = properties,
            nodes = nodes,
            connections = connections,
            viewpoint = attr(start, "viewpoint"),
            names = names.texts,
            documentations = documentations.texts
        )
    }

    /**
     * Parses a view node and, recursively, all nested nodes. The node
     * itself comes first in the returned list, followed by its
     * descendants, each carrying its parent's identifier.
     */
    private fun parseViewNodeRecursive(
        reader: XMLEventReader,
        start: StartElement,
        parentId: String? = null
    ): List<ExchangeViewNode> {
        // Pre-order list: descendants are appended as their nodes are read, and this node is
        // inserted at index 0 at the end. Example: node A containing B, which contains C, and then
        // D yields [A, B, C, D], with B and D carrying A's id and C carrying B's.
        val result = mutableListOf<ExchangeViewNode>()

        val id = requireAttr(start, "identifier", "id")
        val elementRef = refAttr(start, "elementRef", "element", "ref")
        val type = xsiTypeLocal(start)
        var label: LangString? = null
        var viewRef: String? = null
        // Position and size attributes on the node itself take precedence; bounds children only
        // fill values still null.
        var x = attr(start, "x")?.toIntOrNull()
        var y = attr(start, "y")?.toIntOrNull()
        var w = attr(start, "w")?.toIntOrNull()
        var h = attr(start, "h")?.toIntOrNull()
        var style: ExchangeStyle? = null

        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement()) {
                val child = event.asStartElement()
                val local = child.name.localPart
                when (local) {
                    "label" -> {
                        val childLabel = parseLangString(reader, child, "label")
                        // The first non-empty label wins; empty labels are consumed and ignored.
                        if (label == null && childLabel.value.isNotEmpty()) label = childLabel
                    }
                    "viewRef" -> viewRef = viewRef ?: attr(child, "ref")
                    "bounds" -> {
                        x = x ?: attr(child, "x")?.toIntOrNull()
                        y = y ?: attr(child, "y")?.toIntOrNull()
                        w = w ?: attr(child, "width")?.toIntOrNull()
                        h = h ?: attr(child, "height")?.toIntOrNull()
                        // bounds may have content, so the reader is moved past its end tag before
                        // the loop continues.
                        skipToEnd(reader, "bounds")
                    }
                    "style" -> {
                        style = parseStyle(reader, child)
                    }
                    "node" -> result.addAll(parseViewNodeRecursive(reader, child, id))
                }
            } else if (event.isEndElement()) {
                val end = event.asEndElement()
                // Nested nodes are consumed by the recursive calls, so the first end tag with this
                // start's name closes this node.
                if (end.name.localPart == start.name.localPart) break
            }
        }

        result.add(
            0,
            ExchangeViewNode(
                id = id,
                elementRef = elementRef,
                x = x,
                y = y,
                w = w,
                h = h,
                style = style,
                parentId = parentId,
                type = type,
                label = label,
                viewRef = viewRef
            )
        )
        return result
    }

    private fun parseViewNode(reader: XMLEventReader, start: StartElement): ExchangeViewNode {
        val id = requireAttr(start, "identifier", "id")
        val elementRef = refAttr(start, "elementRef", "element", "ref")
        var x = attr(start, "x")?.toIntOrNull()
        var y = attr(start, "y")?.toIntOrNull()
        var w = attr(start, "w")?.toIntOrNull()
        var h = attr(start, "h")?.toIntOrNull()
        var style: ExchangeStyle? = null
        val childNodes = mutableListOf<ExchangeViewNode>()

        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement()) {
                val child = event.asStartElement()
                val local = child.name.localPart
                when (local) {
                    "bounds" -> {
                        x = x ?: attr(child, "x")?.toIntOrNull()
                        y = y ?: attr(child, "y")?.toIntOrNull()
                        w = w ?: attr(child, "width")?.toIntOrNull()
                        h = h ?: attr(child, "height")?.toIntOrNull()
                        skipToEnd(reader, "bounds")
                    }
                    "style" -> style = parseStyle(reader, child)
                    "node" -> childNodes.add(parseViewNode(reader, child))
                }
            } else if (event.isEndElement()) {
                val end = event.asEndElement()
                if (end.name.localPart == start.name.localPart) break
            }
        }

        return ExchangeViewNode(
            id = id,
            elementRef = elementRef,
            x = x,
            y = y,
            w = w,
            h = h,
            style = style
        )
    }

    private fun parseViewConnection(
        reader: XMLEventReader,
        start: StartElement
    ): ExchangeViewConnection {
        val id = requireAttr(start, "identifier", "id")
        val relationshipRef = refAttr(start, "relationshipRef", "relationship", "ref")
        val sourceNodeRef = refAttr(start, "source", "sourceRef")
        val targetNodeRef = refAttr(start, "target", "targetRef")
        val bendpoints = mutableListOf<Pair<Int, Int>>()
        var style: ExchangeStyle? = null
        var label: LangString? = null
        var sourceAttachment: Pair<Int, Int>? = null
        var targetAttachment: Pair<Int, Int>? = null

        // Returns a point only when both x and y are integers; a bendpoint missing either
        // coordinate is skipped.
        fun viewConnectionPoint(child: StartElement): Pair<Int, Int>? {
            val px = attr(child, "x")?.toIntOrNull()
            val py = attr(child, "y")?.toIntOrNull()
            return if (px != null && py != null) px to py else null
        }

        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement()) {
                val child = event.asStartElement()
                when (child.name.localPart) {
                    "bendpoint" -> viewConnectionPoint(child)?.let { bendpoints.add(it) }
                    "label" -> {
                        val childLabel = parseLangString(reader, child, "label")
                        if (label == null && childLabel.value.isNotEmpty()) label = childLabel
                    }
                    "style" -> style = parseStyle(reader, child)
                    "sourceAttachment" -> {
                        // The first attachment with both coordinates is kept; an earlier invalid
                        // one leaves the value null, so a later one can still fill it.
                        if (sourceAttachment == null) {
                            sourceAttachment = viewConnectionPoint(child)
                        }
                    }
                    "targetAttachment" -> {
                        if (targetAttachment == null) {
                            targetAttachment = viewConnectionPoint(child)
                        }
                    }
                }
            } else if (event.isEndElement()) {
                val end = event.asEndElement()
                // Ends at the end tag matching the connection's own start name.
                if (end.name.localPart == start.name.localPart) break
            }
        }

        return ExchangeViewConnection(
            id = id,
            relationshipRef = relationshipRef,
            sourceNodeRef = sourceNodeRef,
            targetNodeRef = targetNodeRef,
            bendpoints = bendpoints,
            style = style,
            label = label,
            sourceAttachment = sourceAttachment,
            targetAttachment = targetAttachment
        )
    }

    private fun parseStyle(reader: XMLEventReader, start: StartElement): ExchangeStyle {
        var lineColor: String? = null
        var fillColor: String? = null
        var fontName: String? = null
        var fontSize: Int? = null
        var fontStyle: String? = null
        var fontColor: String? = null
        // Line widths below 1 (or not integers) count as absent.
        val lineWidth = attr(start, "lineWidth")?.trim()?.toIntOrNull()?.takeIf { it >= 1 }

        // Line, fill and font colours all share this conversion; cssColour defines the output
        // format.
        fun parseRgba(child: StartElement): String? =
            cssColour(attr(child, "r"), attr(child, "g"), attr(child, "b"), attr(child, "a"))

        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement()) {
                val child = event.asStartElement()
                when (child.name.localPart) {
                    "lineColor" -> lineColor = parseRgba(child)
                    "fillColor" -> fillColor = parseRgba(child)
                    "font" -> {
                        // font itself is not consumed, so its color child is read by this same
                        // loop as the font colour. Each font element overwrites name, size and
                        // style, even with null.
                        fontName = attr(child, "name")
                        fontSize = attr(child, "size")?.toIntOrNull()
                        fontStyle = fontStyleOf(attr(child, "style"))
                    }
                    "color" -> fontColor = parseRgba(child)
                }
            } else if (event.isEndElement()) {
                val end = event.asEndElement()
                // Ends at the style end tag, leaving the reader just past it for the caller.
                if (end.name.localPart == "style") break
            }
        }
        // Positional order is fill, line, font name, size, font colour, line width and font style;
        // swapping two of these here would swap them in the result.
        return ExchangeStyle(fillColor, lineColor, fontName, fontSize, fontColor, lineWidth, fontStyle)
    }

    /**
     * Converts exchange RGBA components (red/green/blue as integers
     * 0..255; alpha as percent 0..100, missing alpha = fully opaque)
     * into a CSS colour. Alpha is omitted at fully opaque (#rrggbb),
     * otherwise appended as two hex digits (#rrggbbaa); a rounded alpha
     * byte of 0 is kept as #rrggbb00. Returns null if any of the colour
     * components is missing, not an integer or outside the 0..255 range.
     */
    internal fun cssColour(r: String?, g: String?, b: String?, a: String?): String? {
        // return null inside map leaves cssColour at once, since map is inline: any missing or
        // non-integer component gives null.
        val rgb = listOf(r, g, b).map { it?.trim()?.toIntOrNull() ?: return null }
        if (rgb.any { it !in 0..255 }) return null
        // Alpha is clamped to 0..100; a missing or non-numeric alpha counts as fully opaque.
        val alphaPercent = a?.trim()?.toDoubleOrNull()?.coerceIn(0.0, 100.0) ?: 100.0
        val hex = rgb.joinToString("") { "%02x".format(it) }
        if (alphaPercent >= 100.0) return "#$hex"
        // Example: r=255, g=128, b=0, a=50 gives 50/100*255 = 127.5, rounded to 128 = 0x80, so
        // "#ff800080"; with a=150 or no alpha the result is "#ff8000".
        val alphaByte = Math.round(alphaPercent / 100.0 * 255).toInt()
        return "#$hex${"%02x".format(alphaByte)}"
    }

    /**
     * Exchange `style="Bold italic underline"` / `"none"` / `""` →
     * the known lower-case tokens (bold, italic, underline) joined by a
     * single space, dropping all other tokens; null for none.
     */
    internal fun fontStyleOf(style: String?): String? {
        if (style == null) return null
        val needle = style.lowercase()
        // Output order is fixed by this list, not by the input: "Underline  bold" gives "bold
        // underline", and "none" matches nothing and gives null.
        return listOf("bold", "italic", "underline")
            .filter { it in needle.split(Regex("\\s+")).toSet() }
            .joinToString(" ")
            .ifEmpty { null }
    }

    /**
     * Reads a property. Its values come from the `<value xml:lang>`
     * children in document order; identical values (same text, language
     * and currency) count once. Only when there is no `<value>` child
     * at all, the `value` attribute or else the property's own text is
     * used.
     * For currency-typed property definitions a value made of a `unit`
     * and a `value` `<field>` becomes an amount with its currency.
     */
    private fun parseProperty(
        reader: XMLEventReader,
        start: StartElement,
        propertyDefinitions: PropertyDefinitions
    ): ExchangePropertyValue {
        // The definition reference is found under propertyDefinitionRef, propertydefinitionref,
        // propertyDefinition or propertyDefinitionId, in that order.
        val propertyDefinitionRef = refAttr(start, "propertyDefinitionRef", "propertyDefinition", "propertyDefinitionId")
        // Key precedence: key attribute, then name attribute, then the definition's resolved name;
        // the key stays null if none of these exists.
        val key = attr(start, "key") ?: attr(start, "name")
            ?: propertyDefinitionRef?.let { propertyDefinitions.names[it] }
        // Currency handling applies only when the referenced definition was typed currency in the
        // first pass.
        val isCurrency = propertyDefinitionRef != null &&
            propertyDefinitionRef in propertyDefinitions.currencies
        val attributeValue = attr(start, "value")

        // First non-blank text read directly by this loop; value children are consumed by
        // readValue, so their text never lands here.
        var own: String? = null
        // Set by any value child, even one with blank content, which then blocks the attribute and
        // own-text fallback.
        var hasValues = false
        // Distinct values in document order; a repeated (text, lang, currency) is dropped.
        val values = mutableListOf<ExchangeValue>()
        // Keys combine the text, the lower-cased language and the currency, so "Yes" tagged EN
        // after "Yes" tagged en is dropped, while "yes" tagged en is kept.
        val seen = HashSet<List<String>>()
        val startName = start.name.localPart
        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement()) {
                val elem = event.asStartElement()
                if (elem.name.localPart == "value") {
                    hasValues = true
                    val lang = elem.getAttributeByName(QName(XML_NS, "lang"))?.value?.trim()?.ifEmpty { null }
                    val raw = readValue(reader)
                    // Currency amounts carry no language; other <field>
                    // combinations keep only their non-empty texts.
                    val amount = if (isCurrency) amountOf(raw.fields) else null
                    // Example: for a currency definition, fields unit="EUR" and value="12.50" give
                    // the text "12.50" with currency EUR and no language; otherwise, a field "a"
                    // and an empty field give just "a"; a value without fields uses its whole
                    // text. A blank result skips this value via continue.
                    val text = when {
                        amount != null -> amount.first
                        raw.fields.isNotEmpty() ->
                            raw.fields.map { it.second }.filter { it.isNotEmpty() }.joinToString(", ")
                        else -> raw.text
                    }.trim().ifEmpty { null } ?: continue
                    val actualLang = if (amount != null) null else lang
                    if (seen.add(listOf(text, actualLang?.lowercase() ?: "", amount?.second ?: ""))) {
                        values.add(ExchangeValue(text, actualLang, amount?.second))
                    }
                }
            } else if (event.isCharacters()) {
                if (own == null) {
                    val text = event.asCharacters().data.trim()
                    if (text.isNotEmpty()) own = text
                }
            } else if (event.isEndElement()) {
                // The property ends at the first end tag with its own start name.
                if (event.asEndElement().name.localPart == startName) break
            }
        }

        // The last <value> wins; the attribute or own text only if no
        // <value> was present at all.
        val value = values.lastOrNull()
            ?: (attributeValue ?: own)?.takeIf { !hasValues }?.let { ExchangeValue(it) }
        return ExchangePropertyValue(
            propertyDefinitionRef = propertyDefinitionRef,
            key = key,
            value = value?.value,
            lang = value?.lang,
            currency = value?.currency,
            // The full list only when there is more than one value.
            values = if (values.size > 1) values else emptyList()
        )
    }

    /**
     * Raw content of one value: all character data concatenated, plus the top-level field pairs.
     */
    private class ValueRead(val text: String, val fields: List<Pair<String, String>>)

    /**
     * Reads the content of a `<value>`. All text (including nested
     * containers and fields) is returned as text; `<field fieldRef>`
     * children are also collected as (ref, trimmed text) pairs.
     */
    private fun readValue(reader: XMLEventReader): ValueRead {
        val text = StringBuilder()
        val fields = mutableListOf<Pair<String, String>>()
        /**
         * Nesting level of non-field elements inside the value; the end tag seen at level 0 is the
         * value's own.
         */
        var depth = 0
        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isStartElement()) {
                val elem = event.asStartElement()
                // Only a field directly under the value and carrying a fieldRef is taken as a
                // pair; any other element, including a field without fieldRef, counts as a nested
                // container whose text still goes into text.
                val fieldRef = if (depth == 0 && elem.name.localPart == "field")
                    attr(elem, "fieldRef") else null
                if (fieldRef != null) {
                    // readSimpleText consumes the field's end tag, so depth is not raised for it.
                    val fieldText = readSimpleText(reader, "field")
                    text.append(fieldText)
                    fields.add(fieldRef to fieldText.trim())
                } else {
                    depth++
                }
            } else if (event.isCharacters()) {
                // Whitespace between fields is kept in text; callers trim it.
                text.append(event.asCharacters().data)
            } else if (event.isEndElement()) {
                if (depth == 0) break
                depth--
            }
        }
        return ValueRead(text.toString(), fields)
    }

    /**
     * The currency form is exactly two fields: a `<field fieldRef="unit">`
     * (currency) and a `<field fieldRef="value">` (amount). Returns
     * (amount, currency) or null.
     */
    private fun amountOf(fields: List<Pair<String, String>>): Pair<String, String>? {
        // Anything but exactly two fields is not an amount; for example, unit and value plus a
        // third field give null.
        if (fields.size != 2) return null
        // Field order does not matter; two unit fields leave no value field, so the result is
        // null.
        val unit = fields.firstOrNull { (ref, _) -> ref == "unit" }?.second
            ?.trim()?.ifEmpty { null } ?: return null
        val value = fields.firstOrNull { (ref, _) -> ref == "value" }?.second
            ?.trim()?.ifEmpty { null } ?: return null
        return value to unit
    }

    private fun parseLangString(
        reader: XMLEventReader,
        start: StartElement,
        elementLocalName: String
    ): LangString {
        // The language comes from xml:lang; it is trimmed, and a blank language becomes null.
        val lang = start.getAttributeByName(QName(XML_NS, "lang"))?.value
        val value = readSimpleText(reader, elementLocalName)
        return LangString(value.trim(), lang?.trim()?.ifEmpty { null })
    }

    /**
     * Concatenates all character data, including that of nested elements, up to and including the
     * first end tag with the given local name; the text is not trimmed here. CDATA sections arrive
     * as character events and are included.
     */
    private fun readSimpleText(reader: XMLEventReader, endLocalName: String): String {
        val sb = StringBuilder()
        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isCharacters()) {
                sb.append(event.asCharacters().data)
            } else if (event.isEndElement()) {
                val end = event.asEndElement()
                if (end.name.localPart == endLocalName) break
            }
        }
        return sb.toString()
    }

    /**
     * Advances past the first end tag with the given local name, discarding all content before it.
     */
    private fun skipToEnd(reader: XMLEventReader, endLocalName: String) {
        while (reader.hasNext()) {
            val event = reader.nextEvent()
            if (event.isEndElement()) {
                val end = event.asEndElement()
                if (end.name.localPart == endLocalName) break
            }
        }
    }

    /**
     * Turns off DTD support and external entity resolution on the factory before a reader is made;
     * a property the implementation rejects throws, and runCatching swallows that, so the factory
     * is used with that setting left as it was.
     */
    private fun applySecureDefaults(factory: XMLInputFactory): XMLInputFactory {
        runCatching { factory.setProperty(XMLInputFactory.SUPPORT_DTD, false) }
        runCatching { factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false) }
        runCatching { factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false) }
        runCatching { factory.setProperty("javax.xml.stream.supportDTD", false) }
        return factory
    }

    /**
     * Returns the text after the first colon of xsi:type: "archimate:BusinessActor" gives
     * "BusinessActor", "Node" stays "Node", and "x:" or a blank value gives null.
     */
    private fun xsiTypeLocal(start: StartElement): String? {
        val typeAttr = start.getAttributeByName(QName(XSI_NS, "type")) ?: return null
        val typeValue = typeAttr.value ?: return null
        return if (typeValue.contains(':')) typeValue.substringAfter(':').trim().ifEmpty { null }
        else typeValue.trim().ifEmpty { null }
    }

    /**
     * Reads an attribute with no namespace; the value is trimmed and a blank one counts as absent,
     * so every helper here treats blank attributes as missing.
     */
    private fun attr(start: StartElement, name: String): String? =
        start.getAttributeByName(QName(name))?.value?.trim()?.ifEmpty { null }

    /**
     * Tries the canonical name, then its lower-case form if different, then each fallback in
     * order: for identifierRef that is identifierRef, then identifierref.
     */
    private fun refAttr(start: StartElement, canonical: String, vararg fallbacks: String): String? {
        attr(start, canonical)?.let { return it }
        val lower = canonical.lowercase()
        if (canonical != lower) attr(start, lower)?.let { return it }
        for (fb in fallbacks) {
            attr(start, fb)?.let { return it }
        }
        return null
    }

    /**
     * Throws IllegalArgumentException naming only the primary attribute when both names are
     * missing or blank.
     */
    private fun requireAttr(start: StartElement, primary: String, fallback: String? = null): String {
        return attr(start, primary)
            ?: fallback?.let { attr(start, it) }
            ?: throw IllegalArgumentException("Missing attribute '$primary' on <${start.name.localPart}>")
    }

    /**
     * Container that parseModel is currently inside; it returns to NONE when a section container
     * closes.
     */
    private enum class Section {
        NONE,
        ELEMENTS,
        RELATIONSHIPS,
        VIEWS
    }
}

/** Trim and return null when blank. */
internal fun String.trimOrNull(): String? = trim().ifEmpty { null }
