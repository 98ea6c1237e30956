package selnevik.blogic.restructured;

import selnevik.blogic.BLAttribute;
import selnevik.blogic.BLObject;
import selnevik.blogic.TheSchema;
import selnevik.gui.MyException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class dedicated to remove or add restructured structures such as entities
 * relationships and links. In particular it is used to either solve or unsolve a
 * multi-valued attribute. In the first case we add one entity, one relationship
 * and two relationship links, transferring the properties of the attribute,
 * which belong to the original entity, in the new entity. In the second case we
 * remove from the schema what created by a "solve" operation.
 */
public class RestructuredSolver implements Serializable {
	private static final long serialVersionUID = 1L;

	// The objects added or removed by the last solve or unsolve operation
	public ArrayList<RestructuredEntity> theAddedEntities = new ArrayList<>();
	public ArrayList<RestructuredRelationship> theAddedRelationships = new ArrayList<>();
	public ArrayList<RestructuredRelLink> theAddedRelLinks = new ArrayList<>();
	public ArrayList<String> theRemovedObjects = new ArrayList<>();

	public RestructuredSolver() {
	}

	/**
	 * Remove from the schema aSchema the objects which were added when the
	 * attribute toBeSolved of theRE was solved, and mark the attribute as not
	 * solved. Report with theRemovedObjects the names of removed objects.
	 * @param theRE the entity
	 * @param toBeSolved the attribute
	 * @param aSchema the schema
	 * @throws MyException if toBeSolved is not an attribute of theRE
	 */
	public void unsolveMultiValuedRA(final RestructuredEntity theRE, final String toBeSolved, final TheSchema aSchema)
			throws MyException {
		// Only the removal report is reset; the lists filled by solveMultiValuedRA are left as
		// they are.
		theRemovedObjects.clear();
		BLAttribute theAttr = null;
		// A simple attribute takes precedence over a composed one with the same name.
		if (theRE.getTheSimpleAttributes().get(toBeSolved) != null) {
			theAttr = theRE.getTheSimpleAttributes().get(toBeSolved);
		} else if (theRE.getTheComposedAttributes().get(toBeSolved) != null) {
			theAttr = theRE.getTheComposedAttributes().get(toBeSolved);
		}
		if (theAttr == null) {
			throw new MyException(toBeSolved + " is not an attribute");
		}
		// Names whose object is no longer in the schema are still reported as removed.
		for (String s : theAttr.getAddedObjects()) {
			BLObject o = aSchema.getABLObject(s);
			if (o != null) {
				aSchema.removeAnObject(o);
			}
			theRemovedObjects.add(s);
		}
		theAttr.setSolved(false);
	}

	/**
	 * Given a multi-valued attribute present in the entity theRE and whose internal
	 * name is toBeSolved, it adds an entity, a relationship and two relationship
	 * links. The entity is related to theRE through the new relationship, with the
	 * cardinalities of the attribute on the side of theRE. The added objects are
	 * added to aSchema, and the names of such objects are recorded in the added
	 * objects of the toBeSolved attribute. theAddedEntities, theAddedRelationships
	 * and theAddedRelLinks contain the added objects.
	 * @param theRE the entity
	 * @param toBeSolved the attribute
	 * @param aSchema the schema
	 * @throws MyException if toBeSolved is not an attribute of theRE
	 */
	public void solveMultiValuedRA(final RestructuredEntity theRE, final String toBeSolved, final TheSchema aSchema)
			throws MyException {
		// Only the lists of added objects are reset; theRemovedObjects keeps its contents.
		theAddedEntities.clear();
		theAddedRelationships.clear();
		theAddedRelLinks.clear();
		BLAttribute theAttr = null;
		if (theRE.getTheSimpleAttributes().get(toBeSolved) != null) {
			theAttr = theRE.getTheSimpleAttributes().get(toBeSolved);
		} else if (theRE.getTheComposedAttributes().get(toBeSolved) != null) {
			theAttr = theRE.getTheComposedAttributes().get(toBeSolved);
		}
		if (theAttr == null) {
			throw new MyException(toBeSolved + " is not an attribute");
		}
		// Create a new entity, modeling the multi-valued attribute
		int i = 0;
		// The counter i gives each new object a distinct internal name. For attribute "x" they are
		// R0x (entity), R1x (relationship), R2x and R3x (links).
		RestructuredEntity newRE = new RestructuredEntity(theAttr.getDisplayedName(), "R" + i + theAttr.getInternalName(),
				theAttr.getInternalName());
		i++;
		// Create a new relationship linking it with theRE, and the according links.
		// The relationship gets the first free displayed name of the form "A<k>"
		int k = 0;
		// The first unused name is taken, so if A0 and A1 exist the relationship becomes A2.
		while (aSchema.objDisplayedNameExists("A" + k)) {
			k++;
		}
		RestructuredRelationship newRR = new RestructuredRelationship("A" + k, "R" + i + theAttr.getInternalName(),
				theAttr.getInternalName());
		i++;
		// Create and add the two new links to newRR
		RestructuredRelLink rl1 = new RestructuredRelLink("R" + i + theAttr.getInternalName(),
				"R" + i + theAttr.getInternalName(), theAttr.getInternalName(), theAttr.getMincard(),
				theAttr.getMaxcard(), null, null, theRE, newRR);
		i++;
		// Each link is registered on both of its ends, the entity and the relationship.
		theRE.addARelLink(rl1);
		newRR.addARelLink(rl1);
		// Cardinality 1..1 ties every instance of the new entity to exactly one instance of theRE.
		RestructuredRelLink rl2 = new RestructuredRelLink("R" + i + theAttr.getInternalName(),
				"R" + i + theAttr.getInternalName(), theAttr.getInternalName(), "1", "1", null, null, newRE, newRR);
		newRE.addARelLink(rl2);
		newRR.addARelLink(rl2);

		Map<String, Set<String>> temp = new LinkedHashMap<>();
		// The single identifier "id0" has no other attributes, and the TreeSet keeps its names
		// sorted.
		temp.put("id0", new TreeSet<>());
		// Copy the simple attribute(s) into the new entity, all of them forming
		// the identifier id0
		if (theAttr instanceof RestructuredSimpleAttribute) {
			// The name is added before the copy is built, because the constructor checks temp to
			// decide whether the copy belongs to id0.
			temp.get("id0").add(theAttr.getInternalName());
			RestructuredSimpleAttribute r = new RestructuredSimpleAttribute(
					(RestructuredSimpleAttribute) theAttr, temp);
			// Each copied attribute is single valued in the new entity
			r.setMincard("1");
			r.setMaxcard("1");
			newRE.addARestructuredSimpleAttribute(r);
		} else if (theAttr instanceof RestructuredComposedAttribute rca) {
			for (RestructuredSimpleAttribute r : rca.getTheSimpleAttributes()) {
				// id0 is filled completely before any copy is made, so every copy finds its own
				// name in it.
				temp.get("id0").add(r.getInternalName());
			}

			for (RestructuredSimpleAttribute r : rca.getTheSimpleAttributes()) {
				RestructuredSimpleAttribute r2 = new RestructuredSimpleAttribute(r, temp);
				r2.setMincard("1");
				r2.setMaxcard("1");
				newRE.addARestructuredSimpleAttribute(r2);
			}
		} // The new entity must have the new attribute(s) as primary identifier
		newRE.setIdentifier();
		// "id0" is the key used in temp, so the copies' splittedIdNames refer to this primary
		// identifier.
		newRE.setPIdentifier("id0");
		aSchema.addABLObject(newRE);
		aSchema.addABLObject(newRR);
		theAddedEntities.add(newRE);
		theAddedRelationships.add(newRR);
		theAddedRelLinks.add(rl1);
		theAddedRelLinks.add(rl2);
		theAttr.setSolved(true);
		// The record keeps only this call's objects, in the order unsolveMultiValuedRA removes
		// them: the links, then the entity, then the relationship.
		theAttr.getAddedObjects().clear();
		theAttr.getAddedObjects().add(rl1.getInternalName());
		theAttr.getAddedObjects().add(rl2.getInternalName());
		theAttr.getAddedObjects().add(newRE.getInternalName());
		theAttr.getAddedObjects().add(newRR.getInternalName());
	}

}
