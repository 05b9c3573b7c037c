// Example host application's domain model: a category of parties.
package example.crm;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Category {
	@Id
	Long id;
	String name;
}
