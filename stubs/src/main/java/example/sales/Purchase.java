// Example host application's domain model: a purchase by a party.
package example.sales;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import example.crm.Party;

@Entity
public class Purchase {
	@Id
	Long id;
	@ManyToOne(optional = false)
	Party buyer;
	@ManyToOne
	Category category;
	BigDecimal amount;
	Integer quantity;
	LocalDate placed;
	@Enumerated(EnumType.STRING)
	Status status;
}
