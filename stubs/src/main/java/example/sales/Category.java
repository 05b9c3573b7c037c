// Example host application's domain model: a category of purchases, named like the one of parties.
package example.sales;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "SalesCategory")
public class Category {
	@Id
	Long id;
	String name;
}
