// Example host application's domain model: a company.
package example.crm;

import javax.persistence.Entity;

@Entity
public class Company extends Party {
	Integer employees;
}
