// Example host application's domain model: a party, a person or a company.
package example.crm;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import example.sales.Purchase;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class Party {
	@Id
	Long id;
	String name;
	Boolean active;
	@ManyToOne
	Category category;
	@OneToMany(mappedBy = "buyer")
	List<Purchase> purchases = new ArrayList<Purchase>();
}
