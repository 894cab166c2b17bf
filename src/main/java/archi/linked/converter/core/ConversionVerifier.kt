/*
 * Checks an emitted graph against the converter's own contract and reports each breach.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF

/**
 * The contract: every qualified relationship has one source and one target, and every reference
 * the graph makes to a model concept or diagram shape points at something the graph holds.
 */
object ConversionVerifier {

    /**
     * Reports each breach in [model] through [report] as one message; a clean conversion reports
     * nothing. It never throws: a failure of the check itself is reported too.
     */
    fun reportOwnContract(model: Model, modelId: String, nsCore: String, nsCoreVis: String, report: (String) -> Unit) {
        try {
            val vf = SimpleValueFactory.getInstance()
            val source = vf.createIRI(nsCore, "source")
            val target = vf.createIRI(nsCore, "target")
            for (r in model.filter(null, RDF.TYPE, vf.createIRI(nsCore, "QualifiedRelationship")).subjects()) {
                for (end in listOf(source, target)) {
                    val n = model.filter(r, end, null).objects().size
                    if (n != 1) report("Model '$modelId': relationship <$r> has $n <$end> values, not one")
                }
            }
            val held = model.subjects()
            val references = listOf(source, target) +
                listOf("archElement", "archRelationship", "view", "source", "target", "referencesView", "inNode")
                    .map { vf.createIRI(nsCoreVis, it) }
            for (predicate in references) {
                for (st in model.filter(null, predicate, null)) {
                    val o = st.`object`
                    if (o is Resource && o !in held) {
                        report("Model '$modelId': <${st.subject}> <$predicate> points at <$o>, which the graph does not hold")
                    }
                }
            }
        } catch (e: RuntimeException) {
            report("Model '$modelId': the contract check failed: ${e.message}")
        }
    }
}
