// Stand-in for the host framework's model repository: the model is read from the Hibernate mapping of a SessionFactory.
package rs.sol.soloist.modelreader;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.persistence.OneToMany;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SingularAttribute;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.metamodel.spi.MetamodelImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;

import rs.sol.soloist.server.builtindomains.builtindatatypes.Boolean;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Date;
import rs.sol.soloist.server.builtindomains.builtindatatypes.DateTime;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Decimal;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Integer;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Real;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Text;
import rs.sol.soloist.server.builtindomains.builtindatatypes.Time;
import rs.sol.soloist.server.uml.concepts.reflection.IClass;
import rs.sol.soloist.server.uml.concepts.reflection.INamedElement;
import rs.sol.soloist.server.uml.concepts.reflection.IProperty;
import rs.sol.soloist.server.uml.concepts.reflection.IType;
import rs.sol.soloist.server.uml.concepts.reflection.MAssociation;
import rs.sol.soloist.server.uml.concepts.reflection.MClass;
import rs.sol.soloist.server.uml.concepts.reflection.MElement;
import rs.sol.soloist.server.uml.concepts.reflection.MEnumeration;
import rs.sol.soloist.server.uml.concepts.reflection.MPackage;
import rs.sol.soloist.server.uml.concepts.reflection.MProperty;
import rs.sol.soloist.server.uml.concepts.reflection.Multiplicity;

public class Repository {
	private static volatile Repository repository;

	private final Properties documentation;
	private final Map<String, INamedElement> byFQName = new HashMap<String, INamedElement>();
	private final Map<String, Collection<INamedElement>> byUQName = new TreeMap<String, Collection<INamedElement>>();
	private final Map<String, MPackage> packages = new HashMap<String, MPackage>();
	private final Map<Class<?>, IType> types = new HashMap<Class<?>, IType>();
	private final Map<Class<?>, MClass> classes = new LinkedHashMap<Class<?>, MClass>();

	public static Repository getRepository() {
		return repository;
	}

	/**
	 * Reads the model of every entity that the factory maps; documentation is keyed by the Java name of each element.
	 */
	public static void load(SessionFactory factory, Properties documentation) {
		repository = new Repository((SessionFactoryImplementor) factory, documentation);
	}

	private Repository(SessionFactoryImplementor factory, Properties documentation) {
		this.documentation = documentation;
		builtin(Text.class, Text.CLASSIFIER, String.class);
		builtin(Integer.class, Integer.CLASSIFIER, java.lang.Integer.class, int.class, Long.class, long.class, Short.class, short.class);
		builtin(Boolean.class, Boolean.CLASSIFIER, java.lang.Boolean.class, boolean.class);
		builtin(Real.class, Real.CLASSIFIER, Double.class, double.class, Float.class, float.class);
		builtin(Decimal.class, Decimal.CLASSIFIER, BigDecimal.class, BigInteger.class);
		builtin(Date.class, Date.CLASSIFIER, java.time.LocalDate.class, java.sql.Date.class);
		builtin(Time.class, Time.CLASSIFIER, java.time.LocalTime.class, java.sql.Time.class);
		builtin(DateTime.class, DateTime.CLASSIFIER, java.time.LocalDateTime.class, java.sql.Timestamp.class, java.util.Date.class);

		MetamodelImplementor metamodel = factory.getMetamodel();
		List<EntityType<?>> entities = new ArrayList<EntityType<?>>(metamodel.getEntities());
		Collections.sort(entities, new Comparator<EntityType<?>>() {
			public int compare(EntityType<?> o1, EntityType<?> o2) {
				return o1.getJavaType().getName().compareTo(o2.getJavaType().getName());
			}
		});
		for (EntityType<?> entity : entities) {
			Class<?> javaClass = entity.getJavaType();
			AbstractEntityPersister persister = (AbstractEntityPersister) metamodel.entityPersister(javaClass);
			MClass cls = new MClass(javaClass.getSimpleName(), Modifier.isAbstract(javaClass.getModifiers()),
					persister.getTableName());
			add(javaClass, cls);
			classes.put(javaClass, cls);
			types.put(javaClass, cls);
		}
		List<MProperty> ends = new ArrayList<MProperty>();
		Map<MProperty, String> mappedBy = new HashMap<MProperty, String>();
		for (EntityType<?> entity : entities) {
			MClass cls = classes.get(entity.getJavaType());
			if (entity.getSupertype() instanceof EntityType) cls.setParent(classes.get(entity.getSupertype().getJavaType()));
			List<Attribute<?, ?>> attributes = new ArrayList<Attribute<?, ?>>(entity.getDeclaredAttributes());
			Collections.sort(attributes, new Comparator<Attribute<?, ?>>() {
				public int compare(Attribute<?, ?> o1, Attribute<?, ?> o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
			for (Attribute<?, ?> a : attributes) {
				if ((a instanceof SingularAttribute) && ((SingularAttribute<?, ?>) a).isId()) continue;
				MProperty p;
				if (a instanceof PluralAttribute) {
					PluralAttribute.CollectionType kind = ((PluralAttribute<?, ?, ?>) a).getCollectionType();
					p = new MProperty(a.getName(), type(((PluralAttribute<?, ?, ?>) a).getElementType().getJavaType()),
							new Multiplicity(0, Multiplicity.UNLIMITED), kind == PluralAttribute.CollectionType.LIST,
							kind == PluralAttribute.CollectionType.SET, true);
				}
				else {
					boolean optional = ((SingularAttribute<?, ?>) a).isOptional() && !a.getJavaType().isPrimitive();
					p = new MProperty(a.getName(), type(a.getJavaType()), new Multiplicity(optional ? 0 : 1, 1), false,
							false, true);
				}
				cls.addProperty(p);
				index(p);
				if (a.isAssociation()) {
					ends.add(p);
					OneToMany oneToMany = ((AnnotatedElement) a.getJavaMember()).getAnnotation(OneToMany.class);
					if ((oneToMany != null) && !oneToMany.mappedBy().isEmpty()) mappedBy.put(p, oneToMany.mappedBy());
				}
			}
		}
		// ends that name their partner first, so that the partner is not given an opposite of its own
		for (int pass = 0; pass < 2; pass++) {
			for (MProperty end : ends) {
				if (end.isAssociationEnd() || (mappedBy.containsKey(end) != (pass == 0))) continue;
				MProperty other = null;
				for (IProperty p : ((IClass) end.getType()).getAllProperties())
					if (p.getUQName().equals(mappedBy.get(end))) other = (MProperty) p;
				MClass owner = (MClass) end.getUMLClass();
				if (other == null) {
					String name = new StringBuilder().append(Character.toLowerCase(owner.getUQName().charAt(0)))
							.append(owner.getUQName().substring(1)).toString();
					other = new MProperty(name, owner, new Multiplicity(0, end.isSingleValued() ? Multiplicity.UNLIMITED : 1),
							false, false, false);
				}
				MAssociation association = new MAssociation(end, other);
				((MPackage) owner.getOwningPackage()).add(association);
				if (other.getOwner() == null) other.setOwner(association);
				index(association);
			}
		}
	}

	private void builtin(Class<?> builtinClass, Object classifier, Class<?>... javaTypes) {
		add(builtinClass, (MElement) classifier);
		for (Class<?> javaType : javaTypes)
			types.put(javaType, (IType) classifier);
	}

	private IType type(Class<?> javaType) {
		if (javaType.isEnum() && !types.containsKey(javaType)) {
			MEnumeration enumeration = new MEnumeration(javaType.getSimpleName());
			add(javaType, enumeration);
			for (Object constant : javaType.getEnumConstants())
				index(enumeration.addLiteral(((Enum<?>) constant).name()));
			types.put(javaType, enumeration);
		}
		return types.get(javaType);
	}

	private void add(Class<?> javaClass, MElement element) {
		pkg(javaClass.getPackage().getName()).add(element);
		index(element);
	}

	private MPackage pkg(String javaName) {
		MPackage pkg = packages.get(javaName);
		if (pkg == null) {
			int dot = javaName.lastIndexOf('.');
			pkg = new MPackage(javaName.substring(dot + 1));
			if (dot >= 0) pkg(javaName.substring(0, dot)).add(pkg);
			packages.put(javaName, pkg);
			index(pkg);
		}
		return pkg;
	}

	private void index(MElement element) {
		element.setDocumentation(documentation.getProperty(element.getFQName().replace("::", ".")));
		byFQName.put(element.getFQName(), element);
		Collection<INamedElement> named = byUQName.get(element.getUQName());
		if (named == null) byUQName.put(element.getUQName(), named = new ArrayList<INamedElement>());
		named.add(element);
	}

	public INamedElement getModelElement(String fqName) {
		return byFQName.get(fqName);
	}

	public IClass findClassByName(String fqName) {
		INamedElement element = byFQName.get(fqName);
		return (element instanceof IClass) ? (IClass) element : null;
	}

	public Collection<INamedElement> findElementsByUQName(String uqName) {
		Collection<INamedElement> named = byUQName.get(uqName);
		return (named == null) ? Collections.<INamedElement> emptyList() : named;
	}

	public Map<String, Collection<INamedElement>> getElementsByUQName() {
		return byUQName;
	}

	public List<IClass> getRootClasses() {
		List<IClass> roots = new ArrayList<IClass>();
		for (MClass cls : classes.values())
			if (cls.getParent() == null) roots.add(cls);
		return roots;
	}
}
